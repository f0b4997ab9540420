/*
 * Sends files to a remote server over plain FTP (commons-net) or SFTP (sshj), using a host, port,
 * username and password set by FtpClientInit. FtpClientInit takes the values directly or from
 * FtpSettings, which also reads and writes them as a newline-separated string. The FTP methods all
 * act on the `ftp` field and need a successful open() first. uploadTestSSH and uploadFileSSH each
 * open and close their own connection with setupSshj and closeSsh. uploadFileSSHFast reuses the
 * connection stored by openSSHConnect until closeSSHConnect. The SFTP uploads delete a same-named
 * regular file under remoteDir before putting the new one.
 */
package com.solrolix.kolibri.Network;

import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class MyFtpClient {

    /**
     * Connection settings; set by FtpClientInit before open() or setupSshj() reads them.
     */
    public String hostname;
    public int port;
    /**
     * Base folder for every SFTP upload and listing.
     */
    public String remoteDir = "kolibri/";
    public String username;
    public String password;

    /**
     * Created by open(); the other FTP methods dereference it without a null check.
     */
    public FTPClient ftp;
    /**
     * Long-lived SFTP session for uploadFileSSHFast, set by openSSHConnect.
     */
    public SFTPClient sftpClient;
    public SSHClient sshClient;


    public static boolean checkFtpSettingsInput(EditText FTP_HostName, EditText FTP_PortEdt, EditText FTP_UsernameEdt, EditText FTP_PasswordEdt) {
        boolean ok = false;

        //basicFtpValidation
        ok = !FTP_HostName.getText().toString().equals("") & !FTP_PortEdt.getText().toString().equals("") & !FTP_UsernameEdt.getText().toString().equals("") & !FTP_PasswordEdt.getText().toString().equals("");
        return ok;
    }

    public void FtpClientInit(String hostname, int port, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public void FtpClientInit(FtpSettings ftpSettings) {
        this.hostname = ftpSettings.getHostname();
        this.port = ftpSettings.getPort();
        this.username = ftpSettings.getUsername();
        this.password = ftpSettings.getPassword();
    }

    /**
     * Joins the settings into rows: hostname (index 0), port (index 1),
     * username (index 2) and password (index 3).
     */
    public static String encodeFTPSettings(EditText FTP_HostName, EditText FTP_PortEdt, EditText FTP_UsernameEdt, EditText FTP_PasswordEdt) {
        // Host "h", port "21", user "u" and password "p" give "h\n21\nu\np", the form
        // FtpSettings(String) reads back.
        return FTP_HostName.getText() + "\n" + FTP_PortEdt.getText() + "\n" + FTP_UsernameEdt.getText() + "\n" + FTP_PasswordEdt.getText();
    }

    public boolean open() {
        if (ftp == null) ftp = new FTPClient();
        //Set protocol command listener (to display FTP commands on console/logcat)
        ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
        try {
            ftp.connect(hostname, port);
            int reply = ftp.getReplyCode();

            // A non-positive greeting reply disconnects and throws; the catch below turns that
            // into false.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                throw new IOException("Exception in connecting to FTP Server");
            }
            // Wrong credentials disconnect and return false without throwing.
            if (!ftp.login(username, password)) {
                ftp.disconnect();
                return false;
            }
            return ftp.isConnected();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            e.toString();
        }
        return false;
    }

    /**
     * The result is storeFile's success flag. A missing local file throws FileNotFoundException to
     * the caller before any transfer starts.
     */
    public boolean uploadFile(File fileSrc, String fileDest) throws FileNotFoundException {

        BufferedInputStream buffIn = null;
        buffIn = new BufferedInputStream(new FileInputStream(fileSrc));
        try {
            return this.ftp.storeFile(fileDest, buffIn);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The local stream is closed whether or not the transfer succeeds.
            try {
                buffIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;

    }

    public boolean uploadTest(String username) {
        // The era field is 1 for dates AD in the Gregorian calendar, so the text ends in "(1)!".
        String s = "Hello FTP from user " + username + " (" + Calendar.getInstance().get(Calendar.ERA) + ")!";
        //upload text file as test
        InputStream input;
        input = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
        try {

            // Writes into the server's current working directory; the method returns true unless
            // an IOException occurs.
            this.ftp.storeFile("test.txt", input);
            input.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens its own connection, creates remoteDir/username when that folder is not listed, deletes
     * any earlier sshjTestFile.txt there, then uploads the given file under that name. The
     * connection is closed in every case.
     */
    public boolean uploadTestSSH(File file, String username) {
        SSHClient ssh = null;
        SFTPClient sftpClient = null;
        try {
            ssh = setupSshj();
            sftpClient = ssh.newSFTPClient();
            if (MyFtpClient.checkListForDirectorySSH(sftpClient.ls(this.remoteDir), username)) {
                List<RemoteResourceInfo> inner_files = sftpClient.ls(this.remoteDir + username + "/");
                if (MyFtpClient.checkListForFileSSH(inner_files, "sshjTestFile.txt")) {
                    sftpClient.rm(this.remoteDir + username + "/" + "sshjTestFile.txt");
                }

            } else { //create target directory in case is not exists in remote server
                sftpClient.mkdir(this.remoteDir + "/" + username);
            }
            sftpClient.put(file.getAbsolutePath(), this.remoteDir + "/" + username + "/" + "sshjTestFile.txt");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeSsh(sftpClient, ssh);
        }
        return false;
    }

    public boolean uploadFileSSH(File file, String serverFileName) {
        // An empty name means the upload keeps the local file's name.
        if (serverFileName.equals("")) serverFileName = file.getName();
        SSHClient ssh = null;
        SFTPClient sftpClient = null;
        try {
            ssh = setupSshj();
            sftpClient = ssh.newSFTPClient();
            sftpClient.ls(this.remoteDir);
            List<RemoteResourceInfo> list_element = sftpClient.ls(this.remoteDir);
            // An existing regular file with the same name is removed before the put.
            if (MyFtpClient.checkListForFileSSH(list_element, serverFileName)) {
                sftpClient.rm(this.remoteDir + "/"+ serverFileName);
            }
            sftpClient.put(file.getAbsolutePath(), this.remoteDir + "/" + serverFileName);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeSsh(sftpClient, ssh);
        }
        return false;
    }

    // Uploads over the connection opened by openSSHConnect()
    public boolean uploadFileSSHFast(File file, String serverFileName) {
        if (serverFileName.equals("")) serverFileName = file.getName();
        try {
            this.sftpClient.ls(this.remoteDir);
            List<RemoteResourceInfo> list_element = this.sftpClient.ls(this.remoteDir);
            if (MyFtpClient.checkListForFileSSH(list_element, serverFileName)) {
                this.sftpClient.rm(this.remoteDir + "/"+ serverFileName);
            }
            sftpClient.put(file.getAbsolutePath(), this.remoteDir + "/" + serverFileName);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The caller owns the returned client and must disconnect it. On a failed password login, the
     * connection is closed before the exception is rethrown.
     */
    public final SSHClient setupSshj() throws IOException {
        SSHClient client = new SSHClient();
        client.addHostKeyVerifier(new PromiscuousVerifier());
        client.connect(this.hostname, this.port);
        try {
            client.authPassword(this.username, this.password);
        } catch (IOException e) {
            client.disconnect();
            throw e;
        }
        return client;
    }

    /**
     * Each close runs on its own, so a failure closing the SFTP channel still disconnects SSH.
     * Nulls are skipped for setups that failed part-way.
     */
    private static void closeSsh(SFTPClient sftp, SSHClient ssh) {
        try {
            if (sftp != null) sftp.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (ssh != null) ssh.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the SFTP channel was created. A failure is only logged, leaving any earlier
     * sftpClient in place.
     */
    public boolean openSSHConnect() {
        try {
            sshClient = setupSshj();
            sftpClient = sshClient.newSFTPClient();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sftpClient != null;
    }


    public void closeSSHConnect() {
        // Does nothing unless both the SSH client and the SFTP channel were opened.
        if (sftpClient != null && sshClient != null) {
            try {
                sftpClient.close();
                sshClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Upload the given file to the FTP
    public boolean uploadBinaryFile(File fileSrc, String fileDest) throws FileNotFoundException {

        BufferedInputStream buffIn = null;
        buffIn = new BufferedInputStream(new FileInputStream(fileSrc));
        try {
            // Sets binary mode, so file bytes are sent unchanged; FTPClient defaults to ASCII
            // type.
            this.ftp.setFileType(FTP.BINARY_FILE_TYPE);
            this.ftp.storeFile(fileDest, buffIn);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                buffIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Close the active connection
    public void close() throws IOException {
        // Needs open() to have created `ftp`.
        if (this.ftp.isConnected()) {
            this.ftp.disconnect();
        }
    }

    // Get all the files in the remote directory
    public FTPFile[] getFileList() {
        // Starts as an empty array, so a failed listing still gives callers something to iterate.
        FTPFile[] ftpFiles = {};
        try {
            ftpFiles = this.ftp.listFiles();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return ftpFiles;
    }

    public FTPFile[] getDirectoriesList() throws IOException {
        return this.ftp.listDirectories();
    }

    public boolean createDirectory(String remoteDirPath) {
        try {
            return this.ftp.makeDirectory(remoteDirPath);
        } catch (IOException e) {

            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteFile(String remoteFilePath) {
        try {
            return this.ftp.deleteFile(remoteFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean changeDirectory(String remoteDirPath) {
        try {
            return this.ftp.changeWorkingDirectory(remoteDirPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks if a given directory exists inside a FTPFile list
     *
     * @param files         the List object containing a list of FTPFiles
     * @param directoryName the directory to be searched for inside the List object
     */
    public static boolean checkListForDirectory(FTPFile[] files, String directoryName) {
        boolean b = false;
        // Stops at the first directory with an exact name match; plain files with that name do not
        // count.
        for (int i = 0; i < files.length; i++) {
            // Check to see if the file is a directory
            if (files[i].getType() == FTPFile.DIRECTORY_TYPE) {
                String name = files[i].getName();
                // Check to see if the file name matches the directory we are looking to upload to
                if (name.equals(directoryName)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    public static boolean checkListForDirectorySSH(List<RemoteResourceInfo> files, String directoryName) {
        boolean b = false;
        // Scans the whole list; the result matches checkListForDirectory.
        for (RemoteResourceInfo file: files) {
            // Check to see if the file is a directory
            if (file.isDirectory()) {
                String name = file.getName();
                // Check to see if the file name matches the directory we are looking to upload to
                if (name.equals(directoryName)) {
                    b = true;
                }
            }
        }
        return b;
    }

    /**
     * Checks if a given file exists inside a FTPFile list
     *
     * @param files       the List object containing a list of FTPFiles
     * @param fileNameNew the file to be searched for inside the List object
     */
    public static boolean checkListForFile(FTPFile[] files, String fileNameNew) {
        boolean b = false;
        // Only regular files count, so a directory with the same name returns false.
        for (int i = 0; i < files.length; i++) {
            // Check to see if the file is a regular file
            if (files[i].getType() == FTPFile.FILE_TYPE) {
                // Obtain the name of the file and check to see if your file exists
                String name = files[i].getName();
                if (name.equals(fileNameNew)) {
                    b = true;
                    break;
                }

            }
        }
        return b;
    }

    public static boolean checkListForFileSSH(List<RemoteResourceInfo> files, String fileNameNew) {
        boolean b = false;
        for (RemoteResourceInfo file: files) {
            // Check to see if the file is a regular file
            if (file.isRegularFile()) {
                // Obtain the name of the file and check to see if your file exists
                String name = file.getName();
                if (name.equals(fileNameNew)) {
                    b = true;
                }

            }
        }
        return b;
    }

    public static class FtpSettings {
        public String hostname;
        public int port;
        public String username;
        public String password;


        public FtpSettings(String hostname, int port, String username, String password) {
            this.hostname = hostname;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        /**
         * Text with no newline, such as "", yields empty strings and port 0. Otherwise row 1 is
         * parsed as the port, throwing NumberFormatException if it is not a number, and rows 0, 2
         * and 3 are read as the other fields.
         */
        public FtpSettings(String settings) {
            String[] strings = settings.split("\n");
            if (strings.length > 1) {
                this.hostname = strings[0];
                this.port = Integer.parseInt(strings[1]);
                this.username = strings[2];
                this.password = strings[3];
            } else {
                this.hostname = "";
                this.port = 0;
                this.username = "";
                this.password = "";
            }
        }

        public String encodeFTPSettings() {
            // Writes the same four-row form the String constructor reads, so a round trip gives
            // back equal fields.
            return this.hostname + "\n" + this.port + "\n" + this.username + "\n" + this.password;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }

        public String getPassword() {
            return password;
        }

        public String getUsername() {
            return username;
        }
    }
}
