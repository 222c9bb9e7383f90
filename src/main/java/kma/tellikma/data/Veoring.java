/*
 * Holds a Veoring's id, name and state; ALUSTATUD is state 1.
 */
package kma.tellikma.data;

public class Veoring {
    public static final int ALUSTATUD = 1;

    public String id = "";
    public String nimetus = "";
    public int olek = 0;
}
