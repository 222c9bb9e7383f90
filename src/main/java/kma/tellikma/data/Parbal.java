/*
 * Holds a client's balance summary and its open invoices as MaksmataArve entries. It keeps
 * restriction and invoice fields as strings, outstanding and overdue amounts, currency and balance
 * date.
 */
package kma.tellikma.data;

import java.util.ArrayList;

public class Parbal {
    public String kliendikood = "";
    public String restricted = "";
    public String openInvoices = "";
    public String overdueInvoices = "";
    public double outstandingAmount = 0;
    public double overdueAmount = 0;
    public String currency = "";
    public String balanceDate = "";
    public ArrayList<MaksmataArve> maksmataArved = new ArrayList<>();
}
