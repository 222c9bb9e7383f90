/*
 * Starts and ends CRM records, and creates or changes documents, applying user permissions and
 * day-start checks and saving through TellikmaDB. alustaCrm first ends any unfinished CRM of the
 * same liik, posting a MessageEvent with code 11 when that works. It then creates a new CRM
 * stamped with the current time and, when GPS is on, the position. salvestaUusDokument uses
 * alustaCrm to get a CRM when the client has no active one, unless Seaded.kasTelema is set, and
 * links the new document to it by ID. Settings and location come from the static Seaded and Olekud
 * state.
 */
package kma.tellikma;

import android.content.Context;

import java.util.ArrayList;

import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;

public class BusinessController {

    TellikmaDB db;
    private Context context;

    public BusinessController(Context context)
    {
        this.context = context;
        db = TellikmaDB.getInstance(context);
    }

    public Crm alustaCrm(Klient klient, int liik)
    {
        // Returns null before any other step when the user may not make visits;
        // salvestaUusDokument treats null as a reason to create no document.
        if (!Seaded.kasutaja.kasVõibVisiitiTeha())
            return null;

        // lõpetaCrm gets false so the day-start check runs only once, below. The old CRM is
        // therefore ended even when that check then fails.
        Crm crm = db.getLõpetamataCrm(null, liik);
        if (crm != null) // Lõpetamata CRM lõpetatakse ja saadetakse edasi, kui see õnnestub
            if (lõpetaCrm(crm, false))
                EventBus.getDefault().post(new MessageEvent(11, crm));

        if (!Util.päevaAlustamiseHoiatus(context))
            return null;

        crm = new Crm();
        crm.liik = liik;
        crm.kliendikood = klient.kood;
        crm.kliendiNimi = klient.nimi;
        crm.algus = System.currentTimeMillis();
        // Position is stored only when the gps setting is 1 and a location is known; otherwise the
        // coordinates keep their defaults.
        if (Seaded.kasutaja.gps == 1 && Olekud.gpsAsukoht != null)
        {
            crm.algusLaiuskraad = Olekud.gpsAsukoht.getLatitude();
            crm.algusPikkuskraad = Olekud.gpsAsukoht.getLongitude();
        }

        // A save failure is shown to the user, and the unsaved object is still returned.
        try {
            TellikmaDB.getInstance(context).salvestaCrm(crm);
        } catch (Exception e) {
            Viga.Näita(context, e);
        }

        return crm;
    }

    public boolean lõpetaCrm(Crm crm)
    {
        return lõpetaCrm(crm, true);
    }

    public boolean lõpetaCrm(Crm crm, boolean päevaKontroll)
    {
        if (crm == null)
            return false;

        if (päevaKontroll && !Util.päevaAlustamiseHoiatus(context))
            return false;

        // Only for liik 1: when the user must attach visit photos and the CRM has none, a toast is
        // shown and nothing is saved.
        if (crm.liik == 1 && Seaded.kasutaja.visiidiFotoKohustuslik && crm.getPiltideArv() == 0)
        {
            Util.toast(context, context.getString(R.string.teade_fotodPuuduvad));
            return false;
        }

        // The end time is set only once. Ending a CRM again keeps its first lõpp and end position
        // but saves it again; for example, lõpp 0 becomes the current time.
        if (crm.lõpp <= 0)
        {
            crm.lõpp = System.currentTimeMillis();
            if (Seaded.kasutaja.gps == 1 && Olekud.gpsAsukoht != null)
            {
                crm.lõppLaiuskraad = Olekud.gpsAsukoht.getLatitude();
                crm.lõppPikkuskraad = Olekud.gpsAsukoht.getLongitude();
            }
        }

        try {
            db.salvestaCrm(crm);
            return true;
        }
        catch (Exception e)
        {
            // Save errors are turned into false with no message.
            return false;
        }
    }

    public Dokument salvestaUusDokument(String klKood, ArrayList<DokumendiRida> read, boolean vastutus)
    {
        Klient klient = db.getKlient(klKood);

        Crm crm = db.getAktiivneCrm(klKood);
        // With Seaded.kasTelema set, a client without an active CRM still gets a document, whose
        // crm field then becomes 0.
        if (crm == null && !Seaded.kasTelema) {
            crm = alustaCrm(klient, 1);
            if (crm == null)
                return null;
        }

        Dokument dok = new Dokument();
        dok.ID = 0;
        dok.dokNr = "";
        dok.kliendikood = klient.kood;
        dok.kliendinimi = klient.nimi;
        dok.kliendigln = klient.gln;
        dok.maksetingimus = klient.maksetingimus;
        dok.makseviis = klient.makseviis;
        dok.liik = 1;
        dok.olek = 1;
        dok.aeg = System.currentTimeMillis();
        dok.crm = crm != null ? crm.ID : 0;
        dok.kasPrinditud = false;
        dok.telemaID = "";
        dok.kmaID = "";
        dok.setTarneaeg(klient);

        db.salvestaUusDokument(dok, read, klient, vastutus);

        return dok;
    }

    public boolean muudaDokumendiOlekut(Dokument dok, boolean viimase)
    {
        if (!dok.kasVõibMuuta())
            return false;

        // viimase true gives olek 1, false gives olek 0. A liik 3 document moved to olek 0 with no
        // dokNr gets the next invoice number from KasutajadDB. Because the number is assigned only
        // while dokNr is empty, it is never replaced.
        dok.olek = (viimase ? 1 : 0);

        if (dok.liik == 3 && dok.olek == 0 && (dok.dokNr == null || dok.dokNr.length() == 0))
            dok.dokNr = "" + new KasutajadDB(context).getJärgmineArveNr();

        // Moving to olek 0 resets the document time to the moment of the change.
        if (dok.olek == 0)
            dok.aeg = System.currentTimeMillis();

        db.salvestaDokument(dok);
        return true;
    }
}
