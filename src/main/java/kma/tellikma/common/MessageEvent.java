/*
 * Event object sent over the EventBus. liik holds one of the integer kind constants, and data
 * carries an optional payload, such as the wait-window text. Each constant has a distinct value,
 * so receivers can switch on liik without ambiguity. The one-argument constructor leaves data
 * null, so receivers that expect a payload must handle that case.
 */
package kma.tellikma.common;

public class MessageEvent {

    public static final int GPS_MUUTUS = 7;
    public static final int KAAMERA = 22;
    public static final int KASUTAJA_VALITUD_SISSELOGMISEKS = 19;
    public static final int KLIENDISEISU_LAADIMINE = 25;
    public static final int KLIENDID_KAARDIL = 5;
    public static final int LAADIMISE_BAIDID = 31;
    public static final int LAADIMISE_KIRJELDUS = 29;
    public static final int LAADIMISE_OLEK = 30;
    public static final int LAADIMISE_PROGRESS = 28;
    public static final int LAOSEISU_LAADIMINE = 26;
    public static final int PIIMAAUTO_JUHT_MUUTUS = 39;
    public static final int OOTAMISE_ALUSTAMINE = 32;
    public static final int OOTAMISE_LÕPETAMINE = 33;
    public static final int PERMISSION_GRANTED = 16;
    public static final int SORTEERIMIS_SEADED_MUUTUSID = 24;
    public static final int UUS_FOTO = 23;
    public static final int PÄEV_ALUSTATUD = 9;
    public static final int DOKUMENTIDE_ARV_MUUTUS = 18;
    public static final int TAB_KLIENDID = 27;
    public static final int TAB_TÖÖLAUD = 10;
    public static final int SAADA_CRM = 11;
    public static final int SKÄNN = 12;
    public static final int SAATELEHT_LÕPETATUD = 4;
    public static final int SAATELEHT_ALLKIRJASTAMISELE = 3;
    public static final int SAATELEHE_PROBLEEM_MUUTUS = 2;
    public static final int SAATELEHE_AVAMINE = 1;
    public static final int TAGID_LAETUD = 34;
    public static final int ANDMED_LAETUD = 6;
    public static final int SÜNDMUSTE_ARV_MUUTUS = 17;
    public static final int AUTOJUHI_VISIIDI_ALUSTAMINE = 13;
    public static final int SAADA_SAATMATA_ANDMED = 15;
    public static final int SAATMATA_ANDMED_MUUTUSID = 14;
    public static final int PÄEVA_KÜSITLUS_TÄIDETUD = 20;
    public static final int VISIIT_KUSTUTATUD = 21;
    public static final int TOAST = 38;
    public static final int AVA_MAAKAART = 35;
    public static final int AVA_EMAIL = 36;
    public static final int AVA_TELEFON = 37;

    /**
     * Receivers compare this against the constants above.
     */
    public int liik;
    /**
     * The payload's type depends on liik; for example, BaseFragment sends a String with
     * OOTAMISE_ALUSTAMINE. Receivers must cast it.
     */
    public Object data;

    public MessageEvent(int liik) {
        this.liik = liik;
    }

    public MessageEvent(int liik, Object data) {
        this.liik = liik;
        this.data = data;
    }
}
