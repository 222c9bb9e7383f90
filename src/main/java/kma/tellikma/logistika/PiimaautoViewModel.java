package kma.tellikma.logistika;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.Saateleht;

/**
 * Plain data holder for the milk pickup screen; fields are public and filled by the view and its
 * callers.
 */
public class PiimaautoViewModel {
    public Klient klient;
    public String kliendiLisainfo;
    public Saateleht saateleht;

    public Double kogus;
    public Double temperatuur;

    public Crm crm;
    public ArrayList<Integer> paagid=new ArrayList<>();
    public String allkiriBase64;

    /**
     * saateleht must be set; only the file's name is stored, not its folder.
     */
    public Pilt koostaSaatelehePilt(File failiNimi) {
        Pilt pilt=new Pilt();
        pilt.failinimi=failiNimi.getName();
        pilt.kliendikood=saateleht.kliendikood;
        pilt.avalik=false;
        pilt.aeg=System.currentTimeMillis();
        pilt.dokNr=saateleht.dokNr;
        return pilt;
    }



    /**
     * Created once and reused, but the document id (when a saateleht is set) and end time are set
     * again on each call, so the end time is the time of the last call.
     */
    public Crm getCrm() {
        if(crm==null) crm = Crm.koostaCrm(klient, 5);
        if(this.saateleht!=null) crm.dokID=this.saateleht.dokID;
        crm.lõpp=System.currentTimeMillis();
        // End coordinates are written only when GPS is on for the user and a location is known;
        // otherwise earlier values stay.
        if(Seaded.kasutaja.gps==1 && Olekud.gpsAsukoht!=null){
            crm.lõppLaiuskraad=Olekud.gpsAsukoht.getLatitude();
            crm.lõppPikkuskraad=Olekud.gpsAsukoht.getLongitude();
        }
        return crm;
    }

    /**
     * Tank numbers joined with commas, e.g. [1, 3, 4] gives "1,3,4"; an empty list gives "".
     */
    public String getPaagidStr() {
        String s="";
        for(Integer paak:paagid){
            if(s.length()>0){
                s=s+",";
            }
            s=s+paak;
        }
        return s;
    }


    /**
     * Without a saateleht the name comes from the crm start time, and getCrm also sets the end
     * time.
     */
    public Object getAllkirjafailinimi() {
        if(saateleht!=null)
            return saateleht.getAllkirjafailinimi();
        else
            return Util.eemaldaFailiNimesKeelatudMärgid("allkiri_" + Crm.getStringID(getCrm().algus) + ".jpg");
    }

    /**
     * Each line is built on its own, so a failing amount does not stop the temperature line; a
     * line that fails is left out.
     */
    public String getAllkirjastamiseleTekst(Context context) {
        String tekst="";
        try {
            tekst=context.getString(R.string.kogus)+": "+Seaded.kogusFormat.format(kogus);
        }catch (Exception e){}
        try {
            tekst+="\r\n"+context.getString(R.string.temperatuur)+": " + Seaded.kogusFormat.format(temperatuur);
        }catch (Exception e){}
        return tekst;
    }

}
