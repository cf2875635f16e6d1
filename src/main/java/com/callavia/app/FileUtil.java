/*
 * Writes files under the "iTourMobile" folder on external storage: one-off temp files, a single
 * daily log that is appended to, and an XML playlist. The playlist is built step by step through
 * the shared serializer and foutXML fields. The calls must come in order: CreateXMLPlaylist opens
 * the playlist element, WriteXMLTrack or WriteXMLPhotoTrack adds one track per call, and
 * CloseXMLPlaylist ends the document and closes the stream. The file field is reused by both the
 * log and playlist methods. Failures are reported through DebugMsg, and playlist failures are also
 * added to the daily log, so callers see only a null or false result.
 */
package com.callavia.app;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

/**
 * FileUtil is a helper class for file operations such as temp files and
 * daily log files. Also provides XML playlist creation.
 */

public class FileUtil {
    /**
     * Set by CreateDailyLogFile or CreateXMLPlaylist, whichever ran last.
     */
    File file;
    /**
     * A compile-time false constant, so every message it gates is skipped.
     */
    final boolean EXTRA_LOGGING = false;
    FileOutputStream foutXML = null;

    /**
     * Stays null until CreateXMLPlaylist runs, and WriteXMLPhotoTrack returns false while it is
     * null.
     */
    XmlSerializer serializer = null;

    public FileUtil(){
        file = null;
    }
    /**
     * Returns the full path on success and null when any step throws, for example when the
     * iTourMobile folder does not exist, because no directory is created here. An existing file is
     * overwritten, not appended.
     */
    public String writeTempFile(String sFilename, String sMessage) {
        // writes a temp file under the specified directory, using the name from the incoming parameter.
        File sdCard = Environment.getExternalStorageDirectory();
        String sPath = sdCard.getAbsolutePath() + "/iTourMobile/";
        String sOutPath = sPath.trim() + sFilename.trim();
        File file = new File(sPath, sFilename);
        if (file != null) {
            try {
                file.createNewFile();
                FileOutputStream foutBroadcast = new FileOutputStream(file);
                foutBroadcast.write(sMessage.getBytes());
                foutBroadcast.flush();
                foutBroadcast.close();
                return sOutPath;
            } catch (Exception e) {
                DebugMsg("Problem writing to temp file: " + e.toString());
            }
        }
        return null;
    }
    /**
     * Builds the same path that CreateDailyLogFile opens for today, with the file name in the form
     * yyyy-MM-dd.log, without touching the disk.
     */
    public String getDailyLogFileName() {
        File sdCard = Environment.getExternalStorageDirectory();
        String sPath = sdCard.getAbsolutePath() + "/iTourMobile/Log/";
        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String sFile = formatter.format(currentDate.getTime()) + ".log";
        return (sPath.trim() + sFile.trim());
    }
    /**
     * Returns an append-mode stream that the caller must close, or null on an IOException.
     */
    public FileOutputStream CreateDailyLogFile(){
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/iTourMobile/Log");
        dir.mkdirs();

        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String sFile = formatter.format(currentDate.getTime()) + ".log";
        try {
            file = new File(dir, sFile);
            // Clean-up runs only on the first write of a new day. Once today's file exists, older
            // logs are left alone until the next day's first write.
            if (!file.exists()) {
                // before creating a new logfile each day, remove all existing log files.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File dfile : files) {
                        // Matches any file whose name contains ".log", so yesterday's file and any
                        // other log-named file in the folder are removed.
                        if (dfile.toString().contains(".log")) {
                            boolean bDel = dfile.delete();
                            if (!bDel) {
                                DebugMsg("Failed to delete " + dfile.toString());
                            }
                        }
                    }
                }
                file.createNewFile();
            }
            // Opens in append mode, so each call adds to the end of today's file.
            FileOutputStream fout = new FileOutputStream(file, true);
            if (fout != null) {
                return fout;
            }
        } catch (IOException e) {
            e.printStackTrace();
            DebugMsg("CreateDailyLogFile: could not create: " + sFile);
            return null;
        }
        return null;
    }
    /**
     * Opens, writes one timestamped line and closes the log on every call, so each line reaches
     * disk before the method returns. Null or empty input writes nothing.
     */
    public void WriteToLogFile(String s) {

        if (s == null) {
            return;
        }
        if (s.length() < 1) {
            return;
        }

        FileOutputStream fout = CreateDailyLogFile();
        if (fout == null) {
            DebugMsg("WriteToLogFile: Error opening daily log file");
            return;
        }
        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        String sTimestamp = formatter.format(currentDate.getTime());
        byte[] bytes = null;
        try {
            // The line ends with "\n" and is encoded with the platform default charset.
            bytes = (sTimestamp + ": " + s + "\n").getBytes();
            if (bytes != null) {
                if (bytes.length > 0) {
                    if (fout == null) {
                        DebugMsg("FOUT = NULL");
                    }
                    fout.write(bytes);
                    fout.flush();
                }
            }
        } catch (IOException e1) {
            DebugMsg("Error writing to log file: " + e1.toString());
            e1.printStackTrace();
        }

        try {
            if (fout != null) {
                fout.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * sFolder is appended directly to the storage path, so it needs a leading "/". An existing
     * playlist file is truncated. On success the playlist element is left open for the track
     * writers.
     */
    public boolean CreateXMLPlaylist(String sFolder, String sFile) {
        if (EXTRA_LOGGING)
            DebugMsg("FileUtil: Create XML");
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + sFolder);
        dir.mkdirs();
        boolean bSuccess = true;
        try {
            file = new File(dir, sFile);
            file.createNewFile();
            try {
                foutXML = new FileOutputStream(file);
                serializer = Xml.newSerializer();
                serializer.setOutput(foutXML, "UTF-8");
                // Writes the XML declaration as UTF-8 with standalone set to true.
                serializer.startDocument(null, true);
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.startTag(null, "playlist");
                if (EXTRA_LOGGING)
                    DebugMsg("FileUtil: Set serializer header");
            } catch (Exception e) {
                String s = "CreateXMLPlaylist error:" + e.getMessage();
                DebugMsg(s);
                WriteToLogFile(s);
                bSuccess = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            String s = "CreateXMLPlaylist error:" + e.getMessage();
            DebugMsg(s);
            WriteToLogFile(s);
            bSuccess = false;
        }
        return bSuccess;
    }
    /**
     * For tracks with no picture size: width, height and orientation are written as 0.
     */
    public boolean WriteXMLTrack(String sLocation, String sCreator, String sAlbum, String sTitle, String sAlbumArt, String sPhoneIPAddress, int iPhonePort, int iLength, boolean bIsURL) {
        return WriteXMLPhotoTrack(sLocation, sCreator, sAlbum, sTitle, sAlbumArt, sPhoneIPAddress, iPhonePort, iLength, bIsURL, 0, 0, 0);
    }
    public boolean WriteXMLPhotoTrack(String sLocation, String sCreator, String sAlbum, String sTitle, String sAlbumArt, String sPhoneIPAddress, int iPhonePort, int iLength, boolean bIsURL, int iWidth, int iHeight, int iOrientation) {

        if (serializer == null) {
            return false;
        }
        try {
            serializer.startTag(null, "track");

            serializer.startTag(null, "location");
            // When bIsURL is false the location is a path that setFullURL turns into an http URL
            // on the phone's address and port. The image element below follows the same rule.
            if (bIsURL) {
                serializer.text(sLocation);
            }
            else {
                serializer.text(setFullURL(sLocation, sPhoneIPAddress, iPhonePort));
            }
            serializer.endTag(null, "location");

            serializer.startTag(null, "creator");
            serializer.text(sCreator);
            serializer.endTag(null, "creator");

            serializer.startTag(null, "album");
            serializer.text(sAlbum);
            serializer.endTag(null, "album");

            serializer.startTag(null, "title");
            serializer.text(sTitle);
            serializer.endTag(null, "title");

            serializer.startTag(null, "image");
            if (bIsURL) {
                serializer.text(sAlbumArt);
            }
            else {
                serializer.text(setFullURL(sAlbumArt, sPhoneIPAddress, iPhonePort));
            }
            serializer.endTag(null, "image");

            serializer.startTag(null, "format");
            // Tested in order on the upper-cased location and the first substring match wins. For
            // example, "clip.Mov" becomes "CLIP.MOV" and is written as "mp4". A name containing
            // none of the listed extensions gets "unknown".
            String sTemp = sLocation.toUpperCase();
            if (sTemp.contains(".MP3")) {
                serializer.text("mp3");
            } else if (sTemp.contains(".WMA")) {
                serializer.text("wma");
            } else if (sTemp.contains(".WMV")) {
                serializer.text("wmv");
            } else if (sTemp.contains(".MOV")) {
                serializer.text("mp4");
            } else if (sTemp.contains(".M4V")) {
                serializer.text("mp4");
            } else if (sTemp.contains(".3PP")) {
                serializer.text("mp4");
            } else if (sTemp.contains(".M4A")) {
                serializer.text("mp4");
            } else if (sTemp.contains(".MP4")) {
                serializer.text("mp4");
            } else {
                serializer.text("unknown");
            }
            serializer.endTag(null, "format");

            serializer.startTag(null, "length");
            serializer.text(String.valueOf(iLength));
            serializer.endTag(null, "length");

            serializer.startTag(null, "width");
            serializer.text(String.valueOf(iWidth));
            serializer.endTag(null, "width");

            serializer.startTag(null, "height");
            serializer.text(String.valueOf(iHeight));
            serializer.endTag(null, "height");

            serializer.startTag(null, "orientation");
            serializer.text(String.valueOf(iOrientation));
            serializer.endTag(null, "orientation");

            serializer.endTag(null, "track");
            if (EXTRA_LOGGING)
                DebugMsg("***End pt track***");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            String s = "WriteXMLPhotoTrack error:" + e.getMessage() + " track: " + sTitle + ", loc:" + sLocation;
            DebugMsg(s);
            // The failed track may already have opened tags in the document, and the method
            // reports false.
            WriteToLogFile(s);
        }
        return false;
    }
    public String setFullURL(String source, String sPhoneIPAddress, int iPhonePort){
        source = "http://" + sPhoneIPAddress + ":" + String.valueOf(iPhonePort) + source;
        // Encode the string to try to solve problems with certain characters in the URL
        source = source.replace("%", "%25");
        source = source.replace("$", "%24");
        source = source.replace("&", "%26");
        source = source.replace("+", "%2B");
        source = source.replace(",", "%2C");
        source = source.replace(";", "%3B");
        source = source.replace("=", "%3D");
        source = source.replace("?", "%3F");
        source = source.replace("#", "%23");
        source = source.replace("<", "%3C");
        source = source.replace(">", "%3E");

        // Spaces become "+" last, so the earlier "+" to "%2B" step leaves these alone.
        source = source.replace(" ", "+");
        return source;
    }
    /**
     * Returns false if no playlist was opened or if ending the document throws. The serializer
     * field is not cleared.
     */
    public boolean CloseXMLPlaylist() {
        boolean bSuccess = false;
        if (serializer != null) {
            try {
                serializer.endTag(null, "playlist");
                serializer.endDocument();
                serializer.flush();
                if (foutXML != null)
                    foutXML.close();
                // Cleared so the stream of a closed playlist is not closed again.
                foutXML = null;
                if (EXTRA_LOGGING)
                    DebugMsg("FileUtil: Closed serializer");
                bSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bSuccess;
    }
    public void DebugMsg(String s) {
        Log.d("Juice (FileUtil)", s);
    }
}
