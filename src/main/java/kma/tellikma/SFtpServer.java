package kma.tellikma;

import android.content.Context;
import android.net.Uri;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.AndmeteOotamiseDialog;
import kma.tellikma.data.Kaup;
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;

/**
 * SFTP ülekanded (sftp://kasutaja:parool@host[:port]/kataloog/), FtpServer'i SFTP paariline.
 */
public class SFtpServer {

    private static Session connect(Uri uri, Context context) throws Exception {
        String loginInfo = uri.getUserInfo();
        if (loginInfo == null)
            throw new Exception(context.getString(R.string.teade_puudubÕigus));
        String[] values = loginInfo.split(":");

        int port = 22;
        if (uri.getPort() != -1)
            port = uri.getPort();

        Session session;
        try {
            session = new JSch().getSession(values[0], uri.getHost(), port);
            session.setPassword(values.length > 1 ? values[1] : "");
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(10000);
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_ühenduseViga) + " (sftp)");
        }
        return session;
    }

    private static ChannelSftp avaKanal(Session session, Uri uri, boolean looKataloog, Context context) throws Exception {
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(10000);

        String kataloog = uri.getPath();
        if (kataloog != null && kataloog.length() != 0) {
            try {
                sftp.cd(kataloog);
            } catch (SftpException e) {
                if (!looKataloog)
                    throw new Exception(context.getString(R.string.teade_ühenduseViga) + " (dir " + kataloog + ")");
                // nagu FtpServer.upload: luuakse ainult viimane tase
                try {
                    sftp.mkdir(kataloog.replaceAll("/+$", ""));
                    sftp.cd(kataloog);
                } catch (SftpException e1) {
                    throw new Exception(context.getString(R.string.teade_ühenduseViga) + " (dir" + kataloog + ")");
                }
            }
        }
        return sftp;
    }

    private static void sulge(ChannelSftp sftp, Session session) {
        if (sftp != null)
            sftp.disconnect();
        if (session != null)
            session.disconnect();
    }

    /**
     * Laeb kaupade pildid Kasutaja.getPildiServer() kataloogist. Vead kogutakse protokolli ja
     * visatakse lõpus korraga.
     */
    public static void downloadKaupadePildid(ArrayList<Kaup> kaubad, Context context) throws Exception {
        if (Seaded.kasutaja.getPildiServer().length() == 0)
            return;

        Uri uri = Uri.parse(Seaded.kasutaja.getPildiServer());

        Session session = connect(uri, context);
        ChannelSftp sftp = null;
        try {
            sftp = avaKanal(session, uri, false, context);

            String protokoll = "";
            File kaubaPildiFail;

            double i = 0.0d;
            for (Kaup kaup : kaubad) {
                int protsent = (int) Math.round(100.0 * i / (double) kaubad.size());
                EventBus.getDefault().post(new MessageEvent(28, protsent));
                i++;

                if (AndmeteOotamiseDialog.katkesta)
                    throw new Exception(context.getString(R.string.katkestatud));

                if (kaup.getPildiNimi().length() == 0)
                    continue;

                EventBus.getDefault().post(
                        new MessageEvent(29,
                                context.getString(R.string.pildid) + " (" + kaup.pilt + ")"));

                kaubaPildiFail = FailiHaldus.getKaubaPildiFail(kaup);

                if (kaubaPildiFail.exists())
                    if (!kaubaPildiFail.delete()) {
                        if (protokoll.length() < 200)
                            protokoll += "\r\n" + context.getResources().getString(R.string.teade_vigaFailiKustutamisel) + " " + kaubaPildiFail.getPath();
                    }

                boolean ok = false;
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(kaubaPildiFail))) {
                    sftp.get(kaup.getPildiNimi(), os);
                    ok = true;
                } catch (Exception e) {
                    if (protokoll.length() < 200)
                        protokoll += "\r\n" + e.getMessage() + " " + kaubaPildiFail.getPath();
                }

                if (!ok && kaubaPildiFail.exists())
                    kaubaPildiFail.delete();
            }

            if (protokoll.length() > 0)
                throw new Exception(protokoll);
        } finally {
            sulge(sftp, session);
        }
    }

    /**
     * Saadab failid uri kataloogi (puuduv kataloog luuakse) nende oma nimedega.
     */
    public static void upload(Uri uri, ArrayList<File> failid, Context context) throws Exception {
        if (uri.getScheme() == null)
            return;

        Session session = connect(uri, context);
        ChannelSftp sftp = null;
        try {
            sftp = avaKanal(session, uri, true, context);

            for (File fail : failid) {
                try (InputStream is = new BufferedInputStream(new FileInputStream(fail))) {
                    sftp.put(is, fail.getName().replace('š', 's').replace('ś', 's'));
                } catch (Exception e) {
                    throw new Exception(context.getString(R.string.viga) + " (sftp) \r\n" + e.getMessage());
                }
            }
        } finally {
            sulge(sftp, session);
        }
    }
}
