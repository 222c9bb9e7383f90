/*
 * Holds one open invoice's number, amounts and due date as strings.
 */
package kma.tellikma.data;

public class MaksmataArve
{
    public String arveNr = "";
    public String openInvoiceAmount = "";
    public String openInvoiceAmountOpen = "";
    public String openInvoiceDueDate = "";
}
