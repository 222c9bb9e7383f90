/*
 * Holds a server address and login flag; kasVeebiserver checks for an "http" prefix.
 */
package kma.tellikma.data;

public class Admin {
    public String server = "";
    public boolean login = false;

    public boolean kasVeebiserver() {
        return server != null && server.startsWith("http");
    }
}
