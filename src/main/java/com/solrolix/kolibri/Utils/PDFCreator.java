/*
 * Lays out the result report in a PdfDocument as a top-to-bottom flow of text lines and ECG
 * strips. The cursor y, the current page and its canvas are shared fields. Every drawing step
 * first asks newPageIfNeeded for its height, which finishes the page and starts the next when that
 * height would cross the bottom margin, then draws at y and moves y down. generatePDF fixes the
 * order (header, groups, ECG), starts the first page before anything is drawn and finishes the
 * last page only just before writing the file.
 */
package com.solrolix.kolibri.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.solrolix.kolibri.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds the result PDF on the device (ActivityResult, when show_results_by_color is on): the
 * test header, every parameter group in the order of groups, and the ECG strips when ecg is not
 * null. The file goes to the public Downloads folder, named like the server PDF, and is posted to
 * the handler as message 2 with the File; a failure posts 5.
 */
public class PDFCreator {
    // A4 in points, 40 pt margins
    public static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 40;
    // ECG sampling rate of the uploaded recordings; each strip shows 5 s
    public static final int ECG_FS = 2000, STRIP_SECONDS = 5, STRIP_HEIGHT = 90;

    public Context context;
    /**
     * Group keys in display order, each looked up in parameters for its rows.
     */
    public ArrayList groups;
    /**
     * Maps each group to a List of String[] rows, cast unchecked in generatePDF.
     */
    public LinkedHashMap parameters;
    /**
     * Read through info(), which turns a missing key into "".
     */
    public LinkedHashMap testInfo;
    public int userType;
    /**
     * Sample values as numbers; null or empty skips the ECG section.
     */
    public JSONArray ecg;
    public Handler handler;

    public PdfDocument document;
    public PdfDocument.Page page;
    public Canvas canvas;
    /**
     * Baseline of the next line, in points from the page top.
     */
    public float y;
    /**
     * One Paint reused for all text; size and color are set before each draw.
     */
    public final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFCreator(Context context, ArrayList groups, LinkedHashMap parameters, LinkedHashMap testInfo, int userType, JSONArray ecg, Handler handler) {
        this.context = context;
        this.groups = groups;
        this.parameters = parameters;
        this.testInfo = testInfo;
        this.userType = userType;
        this.ecg = ecg;
        this.handler = handler;
        text.setTextSize(11);
    }

    public void generatePDF() {
        SharedPreferences l = context.getSharedPreferences("l", Context.MODE_PRIVATE);
        SharedPreferences klbr = context.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
        // patName defaults to "0" and is used both in the header and in the file name.
        String patName = l.getString("pat_name", "0");
        String num = info("num");
        document = new PdfDocument();
        newPage();

        // Header as ActivityResult shows it; sex and birth date only for users other than type 2
        line(context.getString(R.string.TEST_NUMBER) + num, 16, Color.BLACK);
        line(info("timestamp") + " " + info("timezone"), 11, Color.BLACK);
        line(patName, 13, Color.BLACK);
        if (userType != 2) {
            line(context.getString(R.string.SEX_TITLE) + " " + klbr.getString("pol", "") + "   "
                    + context.getString(R.string.BIRTH) + " " + klbr.getString("bd", ""), 11, Color.BLACK);
        }
        int detected = 0;
        // Each count is added only when its key is present, e.g. 2 findings and 1 disease print 3.
        if (testInfo.containsKey("count_of_findings")) detected += Integer.parseInt(info("count_of_findings"));
        if (testInfo.containsKey("count_of_diseases")) detected += Integer.parseInt(info("count_of_diseases"));
        line(context.getString(R.string.RISK_OF_PATHOLOGIES) + ": " + detected + " " + context.getString(R.string.DETECTED), 11, Color.BLACK);
        line(context.getString(R.string.NOISE_LEVEL) + " " + info("sourcesignal_noisestd_value") + "   "
                + context.getString(R.string.SIGNAL_QUALITY) + " " + info("sourcesignal_usefulpercentage_value") + "%", 11, Color.BLACK);
        if (testInfo.containsKey("custom_glucose"))
            line(context.getString(R.string.patient_glucose) + info("custom_glucose"), 11, Color.BLACK);
        if (testInfo.containsKey("custom_pressure"))
            line(context.getString(R.string.patient_pressure) + info("custom_pressure"), 11, Color.BLACK);
        // info gives "" for a missing key and String.valueOf gives "null" for a null value, so
        // both are checked.
        String status = info("status_text");
        if (!status.equals("") && !status.equals("null"))
            line(context.getString(R.string.TEST_STATUS1) + " " + status, 11, Color.BLACK);

        // Rows: name [3], value [2] with units [8], norms [5]-[4]; status [9] 1 below (blue),
        // 2 above (red), otherwise black
        for (Object group : groups) {
            y += 8;
            line(String.valueOf(group), 13, Color.BLACK);
            // Each row must hold at least 10 entries, since indices up to 9 are read.
            for (String[] row : (List<String[]>) parameters.get(group)) {
                int color = row[9].equals("1") ? Color.BLUE : row[9].equals("2") ? Color.RED : Color.BLACK;
                // Gives "low-high units" from [5], [4] and [8], "low units" when [4] is "null",
                // and "" when [5] is empty or "null"; e.g. 3.5, 5.5, mmol/L gives "3.5-5.5
                // mmol/L".
                String norms = row[5].equals("") || row[5].equals("null") ? ""
                        : row[5] + (row[4].equals("null") ? "" : "-" + row[4]) + " " + row[8];
                text.setColor(color);
                text.setTextSize(10);
                // Checked before drawing, so a row's three columns, at 40, 340 and 450 pt, stay on
                // one page.
                newPageIfNeeded(14);
                canvas.drawText(row[3], MARGIN, y, text);
                canvas.drawText(row[2] + " " + row[8], MARGIN + 300, y, text);
                canvas.drawText(norms, MARGIN + 410, y, text);
                y += 14;
            }
        }

        try {
            if (ecg != null && ecg.length() > 0) drawEcg();
            // Only the page in use at the end is finished here; earlier ones were finished when
            // newPageIfNeeded moved on.
            document.finishPage(page);
            String fileName = patName + "(" + context.getString(R.string.TEST_NUMBER) + num + ").pdf";
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            File pdfFile = new File(dir, fileName);
            try (FileOutputStream out = new FileOutputStream(pdfFile)) {
                document.writeTo(out);
            }
            handler.sendMessage(Message.obtain(handler, 2, pdfFile));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Message 5 covers both a write failure and a failed ECG value read.
            handler.sendEmptyMessage(5);
        } finally {
            // Closed in every case, including after a failure.
            document.close();
        }
    }

    /**
     * Draws the samples as strips of STRIP_SECONDS, scaled to the smallest and largest sample.
     */
    public void drawEcg() throws JSONException {
        // A first pass finds the sample range used for vertical scaling.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < ecg.length(); i++) {
            min = Math.min(min, ecg.getDouble(i));
            max = Math.max(max, ecg.getDouble(i));
        }
        // When all samples are equal the range is 1, so the division stays finite and the trace
        // sits at the strip top.
        double range = max > min ? max - min : 1;
        // 10000 samples per strip (2000 Hz × 5 s).
        int perStrip = ECG_FS * STRIP_SECONDS;
        float width = PAGE_WIDTH - 2 * MARGIN;
        Paint trace = new Paint(Paint.ANTI_ALIAS_FLAG);
        trace.setStyle(Paint.Style.STROKE);
        trace.setStrokeWidth(0.5f);
        y += 8;
        line("ECG", 13, Color.BLACK);
        for (int start = 0; start < ecg.length(); start += perStrip) {
            newPageIfNeeded(STRIP_HEIGHT + 10);
            Path path = new Path();
            for (int i = start; i < Math.min(start + perStrip, ecg.length()); i++) {
                // x spreads a strip over the 515 pt width; sample start+5000 lands at 40 + 257.5 =
                // 297.5 pt, and a shorter last strip spans only part of it.
                float px = MARGIN + width * (i - start) / perStrip;
                // max maps to y and min to y + 90, so larger values are drawn higher.
                float py = (float) (y + STRIP_HEIGHT * (max - ecg.getDouble(i)) / range);
                // The first sample of each strip starts a new subpath, so strips are not joined.
                if (i == start) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            canvas.drawPath(path, trace);
            y += STRIP_HEIGHT + 10;
        }
    }

    public String info(String key) {
        return testInfo.containsKey(key) ? String.valueOf(testInfo.get(key)) : "";
    }

    public void line(String s, float size, int color) {
        text.setTextSize(size);
        text.setColor(color);
        // A line needs its text size plus 6 pt, e.g. 17 pt for 11-point text.
        newPageIfNeeded(size + 6);
        canvas.drawText(s, MARGIN, y, text);
        y += size + 6;
    }

    public void newPageIfNeeded(float height) {
        // The bottom limit is 802 pt (842 - 40).
        if (y + height > PAGE_HEIGHT - MARGIN) {
            document.finishPage(page);
            newPage();
        }
    }

    public void newPage() {
        // Page numbers start at 1 and follow on from the previous page.
        int number = page == null ? 1 : page.getInfo().getPageNumber() + 1;
        page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, number).create());
        canvas = page.getCanvas();
        // The first baseline is 56 pt, 16 below the top margin, leaving room for the first line's
        // ascent.
        y = MARGIN + 16;
    }
}
