package de.meldalio.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import de.meldalio.otpsmarttoken.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * The {@code AppData} is responsible for managing settings, as well as files for application data
 * with CRUD operations.
 */
public class AppData {
    /**
     * Fixed size of the buffer readFile allocates for data1 to data4; a file shorter than this
     * leaves the tail zero-filled, and bytes past it are never read.
     */
    public static final int DATA_LENGTH = 40;

    private static final String FILE_NAME_1 = "data1.dat";
    private static final String FILE_NAME_2 = "data2.dat";
    private static final String FILE_NAME_3 = "data3.dat";
    private static final String FILE_NAME_4 = "data4.dat";
    private static final String FILE_NAME_5 = "data5.dat";

    /**
     * data1 to data4 live only in memory until saveData writes them; existsData replaces all four
     * with what is on disk.
     */
    private byte[] data1;
    private byte[] data2;
    private byte[] data3;
    private byte[] data4;
    private SharedPreferences settings;

    public AppData(@NonNull Context ctx) {
        // All settings share the one private preferences file named here; deleteSettings clears
        // every key in it.
        settings = ctx.getSharedPreferences("prefData", Context.MODE_PRIVATE);
    }

    public byte[] getData1() {
        return data1;
    }

    public void setData1(byte[] data1) {
        this.data1 = data1;
    }

    public byte[] getData2() {
        return data2;
    }

    public void setData2(byte[] data2) {
        this.data2 = data2;
    }

    public byte[] getData3() {
        return data3;
    }

    public void setData3(byte[] data3) {
        this.data3 = data3;
    }

    public byte[] getData4() {
        return data4;
    }

    public void setData4(byte[] data4) {
        this.data4 = data4;
    }



    /**
     * Reads data(1-4) from the file system, likewise {@link #readFile(Context, DataType)}, and checks if all exist.
     *
     * @param ctx {@link Context}
     * @return true, if no data is {@code null}, otherwise false
     * @throws IOException if read data error
     */
    protected boolean existsData(Context ctx) throws IOException {
        // All four are read even if an earlier one is missing, so each field is overwritten with
        // the on-disk state or null.
        data1 = readFile(ctx, DataType.Data1);
        data2 = readFile(ctx, DataType.Data2);
        data3 = readFile(ctx, DataType.Data3);
        data4 = readFile(ctx, DataType.Data4);

        return data1 != null && data2 != null && data3 != null && data4 != null;
    }

    /**
     * Writes data(1-4) to the file system, likewise {@link #writeFile(Context, DataType, byte[])}
     *
     * @param ctx {@link Context}
     * @throws IOException if write data error
     */
    protected void saveData(Context ctx) throws IOException {
        // Each of data1 to data4 must be non-null here, since writeFile reads data.length; a
        // failure part way leaves earlier files already written.
        writeFile(ctx, DataType.Data1, data1);
        writeFile(ctx, DataType.Data2, data2);
        writeFile(ctx, DataType.Data3, data3);
        writeFile(ctx, DataType.Data4, data4);
    }

    /**
     * Saves data5 to the file system.
     *
     * @param ctx  {@link Context}
     * @param data {@code byte[]}
     * @throws IOException if the data is not exists
     * @see #existsData5(Context)
     */
    protected void saveData5(Context ctx, byte[] data) throws IOException {
        // The write is followed by an existence check so a write that silently produced no file
        // still surfaces as an IOException.
        writeFile(ctx, DataType.Data5, data);
        if (!existsData5(ctx)) throw new IOException("data5 error.");
    }

    /**
     * Checks if data5 exists.
     *
     * @param ctx {@link Context}
     * @return true if exists, otherwise false
     */
    protected boolean existsData5(Context ctx) {
        // Only checks presence, not content; an empty data5 file still counts as existing.
        return existsFile(ctx, FILE_NAME_5);
    }

    /**
     * Deletes data5 file.
     *
     * @param ctx {@link Context}
     * @return true, if file is deleted from file system, otherwise false
     */
    protected boolean deleteData5(Context ctx) {
        return deleteFile(ctx, FILE_NAME_5);
    }

    /**
     * Deletes all files that contain application data.
     * This include data(1-5) file, which made the application functional.
     *
     * @param ctx {@link Context}
     * @see #deleteFile(Context, String)
     */
    protected void deleteData(Context ctx) {
        // Missing files are skipped by deleteFile, so this can run on a partly or fully empty
        // store; results are ignored.
        deleteFile(ctx, FILE_NAME_1);
        deleteFile(ctx, FILE_NAME_2);
        deleteFile(ctx, FILE_NAME_3);
        deleteFile(ctx, FILE_NAME_4);
        deleteFile(ctx, FILE_NAME_5);
    }

    /**
     * Check the file system for the existence of a file with name {@code fileName}.
     *
     * @param ctx      {@link Context}
     * @param fileName {@code String}
     * @return true if file exists, otherwise false
     */
    private boolean existsFile(Context ctx, String fileName) {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileOutput and openFileInput use.
        File file = ctx.getFileStreamPath(fileName);
        return file.exists();
    }

    /**
     * Writes data bytes to the file system depending on data type.
     * If an exception occurred during the write, it will not be caught within this
     * operation, but throws further. The same works for closing the stream.
     *
     * @param ctx  {@link Context}
     * @param type {@link DataType#Data1}, {@link DataType#Data2}, {@link DataType#Data3}, {@link DataType#Data4}, {@link DataType#Data5}
     * @param data data to write
     * @throws IOException if the data type is not matching
     */
    protected void writeFile(Context ctx, DataType type, byte[] data) throws IOException {
        String fileName;
        switch (type) {
            case Data1:
                fileName = FILE_NAME_1;
                break;
            case Data2:
                fileName = FILE_NAME_2;
                break;
            case Data3:
                fileName = FILE_NAME_3;
                break;
            case Data4:
                fileName = FILE_NAME_4;
                break;
            case Data5:
                fileName = FILE_NAME_5;
                break;
            // DataType has only Data1 to Data5, so this branch is reached only if the enum gains a
            // value not mapped here.
            default:
                throw new IOException("unknown data type");

        }

        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file rather than appending to it.
            fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(data, 0, data.length);
            fos.flush();
        } finally {
            if (fos != null) fos.close();
        }
    }

    /**
     * Reads the data from the file system, depending to the data type.
     *
     * @param ctx  {@link Context}
     * @param type {@link DataType#Data1}, {@link DataType#Data2}, {@link DataType#Data3}, {@link DataType#Data4}
     * @return {@code byte[]} read data, or {@code null} if the file does not exist
     * @throws IOException if unknown data type
     */
    protected byte[] readFile(Context ctx, DataType type) throws IOException {
        String fileName;
        switch (type) {
            case Data1:
                fileName = FILE_NAME_1;
                break;
            case Data2:
                fileName = FILE_NAME_2;
                break;
            case Data3:
                fileName = FILE_NAME_3;
                break;
            case Data4:
                fileName = FILE_NAME_4;
                break;
            // Data5 also lands here, because data5 has no fixed length and is read through
            // readFile5 instead.
            default:
                throw new IOException("unknown data type");
        }

        // A missing file returns null instead of throwing, which existsData relies on to report
        // absence.
        if (!existsFile(ctx, fileName)) return null;

        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(fileName);
            byte[] data = new byte[DATA_LENGTH];
            // The return value of a single read is ignored, so fewer than DATA_LENGTH bytes may be
            // filled; the array is always DATA_LENGTH long.
            fis.read(data, 0, data.length);

            return data;
        } finally {
            if (fis != null) fis.close();
        }
    }

    /**
     * Reads the data5 file from the file system.
     *
     * @param ctx {@link Context}
     * @return {@code byte[]} read data
     * @throws IOException if the data5 not exists
     */
    protected byte[] readFile5(Context ctx) throws IOException {
        // Unlike readFile, data5 is read in 64-byte chunks until end of stream, so any length is
        // returned exactly; a missing file makes openFileInput throw.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(FILE_NAME_5);
            byte[] buffer = new byte[64];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                byteOut.write(buffer, 0, len);
            }
        } finally {
            if (fis != null) fis.close();
        }

        return byteOut.toByteArray();
    }

    /**
     * Delete the file with name {@code fileName}, if exists.
     *
     * @param ctx      {@link Context}
     * @param fileName {@code String}
     * @return true from {@link Context#deleteFile(String)}, otherwise false
     * @see #existsFile(Context, String)
     */
    private boolean deleteFile(Context ctx, String fileName) {
        // The existence check turns a missing file into a false result.
        if (existsFile(ctx, fileName)) {
            return ctx.deleteFile(fileName);
        } else {
            return false;
        }
    }

    /**
     * Loads the general terms from the corresponding text file within the {@code /res/raw} folder.
     *
     * @param ctx    {@link Context}
     * @param locale {@link Locale} selecting the German or English text
     * @return {@code String} terms
     * @throws IOException if read error
     */
    public String loadAGB(Context ctx, Locale locale) throws IOException {
        String line;
        StringBuilder agb = new StringBuilder();
        BufferedReader in = null;
        try {
            // Any language other than "de" gets the English text.
            if (locale.getLanguage().equals("de")) {
                in = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.agb_smt_de)));
            } else {
                in = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.agb_smt_en)));
            }

            while ((line = in.readLine()) != null) {
                // Every line, including the last, ends with the platform separator, so the text
                // always ends with one.
                agb.append(line).append(System.getProperty("line.separator"));
            }
        } finally {
            if (in != null) in.close();
        }

        return agb.toString();
    }



    public SharedPreferences getSharedPreferences() {
        return settings;
    }

    /**
     * Saves the boolean {@code value} with names {@code key}.
     * Existing entries will be overwritten.
     *
     * @param key   {@link PrefKey}
     * @param value boolean
     */
    protected void putBoolean(String key, boolean value) {
        // apply writes asynchronously, so the value is visible in memory at once but may not yet
        // be on disk.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Saves the string {@code value} with names {@code key}.
     * Existing entries will be overwritten.
     *
     * @param key   {@link PrefKey}
     * @param value {@code String}
     */
    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Saves the int {@code value} with names {@code key}.
     * Existing entries will be overwritten.
     *
     * @param key   {@link PrefKey}
     * @param value int
     */
    protected void putInt(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns the boolean value for the specified key {@code key}.
     *
     * @param key      of {@link PrefKey}
     * @param defValue boolean
     * @return {@code defValue} if the value is not exists for the given {@code key}
     */
    public boolean getBoolean(String key, boolean defValue) {
        return settings.getBoolean(key, defValue);
    }

    /**
     * Returns the string value for the specified key {@code key}.
     *
     * @param key      of {@link PrefKey}
     * @param defValue {@code String}
     * @return {@code defValue} if the value is not exists for the given {@code key}
     */
    public String getString(String key, String defValue) {
        return settings.getString(key, defValue);
    }

    /**
     * Returns the int value for the specified key {@code key}.
     *
     * @param key      of {@link PrefKey}
     * @param defValue int
     * @return {@code defValue} if the value is not exists for the given {@code key}
     */
    public int getInt(String key, int defValue) {
        return settings.getInt(key, defValue);
    }

    /**
     * Removes all settings.
     *
     */
    public void deleteSettings() {
        // Removes every key in the preferences file, not just PrefKey entries.
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }
}
