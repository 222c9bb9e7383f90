/*
 * Transfers files between this device and an FTP or FTPS server addressed by a Uri, whose user
 * info carries "user:password" and whose path names the remote working directory. Each public
 * method opens its own session through connect, which picks a plain or TLS client, connects, logs
 * in and, for TLS, sets up data-channel protection. The method then enters the Uri path, switches
 * to passive mode and binary type, transfers, and finally logs out and disconnects, ignoring
 * IOExceptions at that point. Failures surface as Exceptions whose messages combine localized
 * string resources with the server's reply text. The bulk picture download also posts progress on
 * EventBus and stops when a static cancel flag is set.
 */
package kma.tellikma;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.AndmeteOotamiseDialog;
import kma.tellikma.data.Kaup;
import kma.tellikma.usecase.FailiHaldus;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.greenrobot.eventbus.EventBus;

public class FtpServer {
    /**
     * Used only to look up localized message strings for the exceptions thrown here.
     */
    private Context context;

    public FtpServer(Context context){
        this.context = context;
    }

    /**
     * Writes each line of the last server reply to the log and does nothing when there is no
     * reply; upload calls it after makeDirectory, whose boolean result is not checked.
     */
    private static void showServerReply(FTPClient ftpClient)
    {
        String[] replies = ftpClient.getReplyStrings();
        if ((replies != null) && (replies.length > 0))
        {
            for (String aReply : replies)
            {
                Util.log("SERVER: " + aReply);
            }
        }
    }

    /**
     * Returns a logged-in client or throws; the steps run in a fixed order: connect, login, then
     * PBSZ and PROT, which FTPS only accepts after the secure login.
     */
    private FTPClient connect(Uri uri, boolean kasSSL) throws Exception {
        FTPClient ftpClient;

        if (kasSSL) {
            // The second argument false selects explicit TLS: the control connection starts in
            // plain text on the normal port and is upgraded with AUTH TLS.
            ftpClient = new FTPSClient("TLS", false);
            ((FTPSClient)ftpClient).setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
            ((FTPSClient)ftpClient).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } else {
            ftpClient = new FTPClient();
        }

        ftpClient.setControlEncoding("UTF-8");
        ftpClient.setConnectTimeout(10000);

        // Any failure to connect, including timeout, is replaced by one generic connection
        // message, so the original cause is not passed on.
        try {

            int port = 21;

            if (uri.getPort() != -1)
                port = uri.getPort();

            ftpClient.connect(uri.getHost(), port);
        }
        catch (Exception e){
            throw  new Exception(context.getString(R.string.teade_ühenduseViga) + " (ftp)");
        }

        String loginInfo = uri.getUserInfo();
        boolean ok;
        String[] values;
        // A Uri without user info is reported as missing permission, not as a connection error.
        if (loginInfo == null)
            throw new Exception(context.getString(R.string.teade_puudubÕigus));
        // For user info "user:pass" this gives login("user", "pass").
        values = loginInfo.split(":");

        ok = ftpClient.login(values[0], values[1]);

        if (!ok)
            throw new Exception(context.getString(R.string.teade_puudubÕigus));

        // PBSZ 0 must come before PROT; PROT P encrypts the data channel, and when
        // Seaded.kasNicorex() is true that command is skipped.
        if(kasSSL) {
            ((FTPSClient)ftpClient).execPBSZ(0);
            if (!Seaded.kasNicorex())
                ((FTPSClient)ftpClient).execPROT("P");
        }

        return ftpClient;
    }


    /**
     * Fetches the single remote file named source from the Uri path into dest and returns true on
     * success; every failure throws instead of returning false. TLS is used when the scheme is
     * "ftps" or Seaded.kasTLSFTP() is set.
     */
    public boolean download(Uri uri, String source, File dest) throws Exception {


        boolean kasSSL = uri.getScheme().equalsIgnoreCase("ftps") || Seaded.kasTLSFTP();

        FTPClient ftpClient = connect(uri, kasSSL);

        if (ftpClient == null)
            return false;

        // An absent or empty path keeps the directory the server gives after login.
        if (uri.getPath() != null && uri.getPath().length() != 0)
            if (!ftpClient.changeWorkingDirectory(uri.getPath()))
                throw new Exception(context.getString(R.string.teade_ühenduseViga) + " (dir " + uri.getPath() + ")");

        // Passive mode makes the client open the data connection to the server.
        ftpClient.enterLocalPassiveMode();

        // Binary type keeps the bytes unchanged; ASCII mode could rewrite line endings.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

        // The old file is removed first, so afterwards dest holds only what this transfer wrote.
        if (dest.exists())
            if (!dest.delete())
                throw new Exception(context.getResources().getString(R.string.teade_vigaFailiKustutamisel));

        OutputStream fos = new BufferedOutputStream(new FileOutputStream(dest));

        boolean ok = ftpClient.retrieveFile(source, fos);

        // Closed before the failure check so buffered bytes are flushed and the file can be
        // deleted.
        fos.close();

        // A partly written file is removed before the error is thrown.
        if (!ok && dest.exists())
            if (!dest.delete())
                throw new Exception(context.getResources().getString(R.string.teade_vigaFailiKustutamisel));

        if (!ok)
            throw new Exception(context.getString(R.string.viga) + " (ftp) \r\n" + ftpClient.getReplyString());

        try {
            ftpClient.logout();
            ftpClient.disconnect();
        }
        catch (IOException e){
            //
        }

        return ok;
    }

    public void upload(Uri uri, File source) throws Exception {
        upload(uri, source, source.getName());
    }

    /**
     * Stores source on the server as targetFileName in the Uri path, creating that directory when
     * it cannot be entered. Returns without doing anything when the Uri has no scheme.
     */
    public void upload(Uri uri, File source, String targetFileName) throws Exception {
        FTPClient ftpClient = null;

        String scheme = uri.getScheme();

        if (scheme == null)
            return;

        try {

            boolean kasSSL = scheme.equalsIgnoreCase("ftps");

            ftpClient = connect(uri, kasSSL || Seaded.kasTLSFTP());

            if (ftpClient == null)
                return;

            boolean ok = true;

            // A failed change of directory is followed by one makeDirectory attempt; only a second
            // failed change throws.
            if (uri.getPath() != null && uri.getPath().length() != 0)
                if (!ftpClient.changeWorkingDirectory(uri.getPath())) {
                    ftpClient.makeDirectory(uri.getPath());
                    showServerReply(ftpClient);

                    if (!ftpClient.changeWorkingDirectory(uri.getPath()))
                        throw new Exception(context.getString(R.string.teade_ühenduseViga) + " (dir" + uri.getPath() + ")");
                }

            ftpClient.enterLocalPassiveMode();

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // Up to three attempts are made; on success repl is set to null and the loop stops,
            // otherwise repl keeps the latest server reply. For example, fail, fail, success ends
            // with ok true and no exception.
            int numberOfTries = 3;
            int counter = 0;
            String error;
            String repl = "";

            while (counter < numberOfTries) {
                // The local file is reopened on each attempt so every try sends it from its first
                // byte.
                try (BufferedInputStream buffIn =
                             new BufferedInputStream(new FileInputStream(source))) {
                    // Only 'š' and 'ś' are changed to 's' in the remote name, e.g. "košik.csv"
                    // becomes "kosik.csv".
                    ok = ftpClient.storeFile(targetFileName.replace('š', 's').replace('ś', 's'), buffIn);
                    if (ok) {
                        repl = null;
                        break;
                    } else {
                        repl = ftpClient.getReplyString();
                    }
                    counter++;
                }
            }

            error = repl;

            if (!ok && error != null)
                throw new Exception(context.getString(R.string.viga) + " (ftp) \r\n" + error);

        }finally {
           // Runs on success and on any exception; disconnect is skipped when logout already left
           // the client disconnected.
           if (ftpClient != null){
               try {
                   ftpClient.logout();
                   if (ftpClient.isConnected())
                       ftpClient.disconnect();
               }
               catch (IOException e){
                   //
               }
           }
        }
    }


    /**
     * Copies every regular file of the remote directory into the local directory dest, overwriting
     * same-named files; subdirectories are skipped and the result of each retrieveFile is not
     * checked. TLS here depends only on the "ftps" scheme.
     */
    public void downloadDir(Uri uri, File dest) throws Exception {
        boolean kasSSL = uri.getScheme().equalsIgnoreCase("ftps");

        FTPClient ftpClient = connect(uri, kasSSL);

        ftpClient.enterLocalPassiveMode();

        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

        OutputStream fos;
        // The change of directory is tried first; its failure throws only when the Uri has a
        // non-empty path.
        if (!ftpClient.changeWorkingDirectory(uri.getPath()) && uri.getPath() != null && uri.getPath().length() != 0)
            throw new Exception(context.getString(R.string.teade_ühenduseViga) + " (dir " + uri.getPath() + ")");

        FTPFile[] files = ftpClient.listFiles();
        if (files != null)
            for (FTPFile ff : files) {
                if(ff.isFile())
                {
                    File sihtFail = new File(dest, ff.getName());
                    // An entry whose name resolves outside dest, such as "../x", fails this
                    // canonical-path prefix test and is skipped.
                    if (!sihtFail.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator))
                        continue;

                    fos = new BufferedOutputStream(new FileOutputStream(sihtFail));

                    ftpClient.retrieveFile(ff.getName(), fos);

                    fos.close();
                }
            }

        try {
            ftpClient.logout();
            ftpClient.disconnect();
        } catch (IOException e) {
            //
        }
    }

    /**
     * Returns the names of the subdirectories under the Uri path, or an empty list when that
     * directory cannot be entered or holds none.
     */
    public ArrayList<String> listDirs(Uri uri) throws Exception {
        boolean kasSSL = uri.getScheme().equalsIgnoreCase("ftps");

        FTPClient ftpClient = connect(uri, kasSSL);

        ftpClient.enterLocalPassiveMode();

        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

        ArrayList<String> dirs = new ArrayList<String>();

        if (ftpClient.changeWorkingDirectory(uri.getPath())) {
            FTPFile[] files = ftpClient.listFiles();
            if (files != null)
                for (FTPFile ff : files) {
                    if(ff.isDirectory())
                        dirs.add(ff.getName());
                }
        }

        try {
            ftpClient.logout();
            ftpClient.disconnect();
        } catch (IOException e) {
            //
        }

        return dirs;
    }

    /**
     * Downloads the picture of each Kaup from the configured picture directory, or from the
     * picture server when Seaded.kasTelema is set. Nothing happens when getPildiServer() is empty,
     * also in the non-Telema case. Per-item errors are collected in protokoll and thrown together
     * once the session is closed.
     */
    public void downloadKaupadePildid(ArrayList<Kaup> kaubad) throws Exception {
        Uri uri = Uri.parse(Seaded.kasutaja.ftpAadress + Seaded.ftpKaubaPiltideKataloog);

        if (Seaded.kasTelema)
            uri = Uri.parse(Seaded.kasutaja.getPildiServer());

        if (Seaded.kasutaja.getPildiServer().length() == 0)
            return;

        boolean kasSSL = uri.getScheme().equalsIgnoreCase("ftps") || Seaded.kasTLSFTP();

        FTPClient ftpClient = connect(uri, kasSSL);

        if (ftpClient == null)
            throw new Exception(context.getString(R.string.teade_ühenduseViga) + " (ftp)");

        boolean ok;

        if (uri.getPath() != null && uri.getPath().length() != 0)
            if (!ftpClient.changeWorkingDirectory(uri.getPath()))
                throw new Exception(context.getString(R.string.teade_ühenduseViga) + " (dir " + uri.getPath() + ")");

        ftpClient.enterLocalPassiveMode();

        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

        String protokoll = "";
        File kaubaPildiFail;

        double i = 0.0d;
        for (Kaup kaup : kaubad) {
            // Computed before i is incremented, so with 4 items the posted values are 0, 25, 50
            // and 75; an empty list never reaches the division.
            int protsent = (int) Math.round(100.0 * i / (double) kaubad.size());
            EventBus.getDefault().post(new MessageEvent(28, protsent));
            i++;

            // Checked before each item, so cancelling takes effect at the next item and leaves the
            // loop at once by throwing.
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
                    // Delete-failure lines are added only while protokoll is shorter than 200
                    // characters, which limits how many of them it can hold.
                    if (protokoll.length() < 200)
                        protokoll += "\r\n" + context.getResources().getString(R.string.teade_vigaFailiKustutamisel)  + " " + kaubaPildiFail.getPath();
                }

            ok = false;

            // Only an exception triggers the second attempt on a fresh file; a false return from
            // retrieveFile is not retried.
            try{
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(kaubaPildiFail))) {
                    ok = ftpClient.retrieveFile(kaup.getPildiNimi(), os);
                }
            }
            catch (Exception e){
                // teine katse
                if (kaubaPildiFail.exists())
                    kaubaPildiFail.delete();

                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(kaubaPildiFail))) {
                    ok = ftpClient.retrieveFile(kaup.getPildiNimi(), os);
                }
               catch(Exception e1){
                   // If the second attempt also throws, its message is recorded and the loop goes
                   // on with the next item.
                   protokoll += "\r\n" + e1.getMessage() + " " + kaubaPildiFail.getPath();
                }
            }

            // Removes whatever a failed transfer left, so no partial image stays on disk.
            if (!ok && kaubaPildiFail.exists())
                if (!kaubaPildiFail.delete()) {
                    if (protokoll.length() < 200)
                        protokoll += "\r\n" + context.getResources().getString(R.string.teade_vigaFailiKustutamisel) + " " + kaubaPildiFail.getPath();
                }
        }

        try {
            ftpClient.logout();
            ftpClient.disconnect();
        } catch (IOException e) {
            //
        }

        // Thrown only after logout, so images downloaded successfully stay in place even when the
        // call fails.
        if (protokoll.length() > 0)
            throw new Exception(protokoll);

    }

}
