/*
 * Holds a batch with id, description, quantity, price and minimum price; the two-argument
 * constructor sets only id and description.
 */
package kma.tellikma.data;

public class Partii
{
    public String id = "";
    public String kirjeldus = "";
    public double kogus = 0;
    public double hind = 0;
    public double minHind = 0;

    public Partii()
    {
    }

    public Partii(String id, String kirjeldus)
    {
        this.id = id;
        this.kirjeldus = kirjeldus;
    }
}
