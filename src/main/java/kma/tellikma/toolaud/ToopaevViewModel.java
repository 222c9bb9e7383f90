/*
 * Carries the numbers for one render of the workday card from the caller to
 * ToopaevView.bindTööpäev.
 */
package kma.tellikma.toolaud;

import java.util.ArrayList;

import kma.tellikma.data.Klient;

/**
 * Plain data holder filled by the caller; only the list sizes, counts, sum and length are read by
 * the view.
 */
public class ToopaevViewModel {
    public ArrayList<Klient> tänasedKliendid = new ArrayList<>();
    public ArrayList<String> külastatudKliendid = new ArrayList<>();
    /**
     * Not read by the view; the visited count shown comes from külastatudKliendid.size().
     */
    public int külastatudKliente = 0;
    public int pooleliDokumente = 0;
    public int saatmataDokumente = 0;
    public double summa = 0;
    /**
     * In milliseconds, as the view divides it by 3600 * 1000 to get hours.
     */
    public long päevaPikkus = 0;
}
