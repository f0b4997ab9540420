/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of results, the test archive and queued tests.
 * A measurement (resource "measurements") holds its result as the app reads it: num, timestamp, timezone, succeeded,
 * viewed, counts and signal values, measurements_parameters {k: {group: {n: {name, value, units, norm_min, ...}}}},
 * measurement_diseases {diseases, findings} and ecg [{ecg_array_data: [...]}]. GET /api/measurement/{id}/print
 * renders it as a PDF, and POST /api/measurement/{id}/send mails that PDF: the mail is kept in the resource "outbox".
 */
package kolibri.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static kolibri.server.KolibriServer.error;
import static kolibri.server.KolibriServer.reply;
import static kolibri.server.Store.json;

final class ResultRoutes {
    private ResultRoutes() {
    }

    static void install(KolibriServer server) {
        server.store.declare("measurements", "outbox");
        server.route("GET", "/api/measurement/(\\d+)/print", (r, m) -> {
            JSONObject doc = measurement(server, r, m.group(1));
            return doc == null ? error(404, "Not found") : new KolibriServer.Reply(200, "application/pdf", pdf(lines(doc)));
        });
        server.route("POST", "/api/measurement/(\\d+)/send", (r, m) -> {
            JSONObject doc = measurement(server, r, m.group(1));
            if (doc == null) return error(404, "Not found");
            String recipient = new JSONObject(r.body).optString("recipient");
            if (!recipient.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(422, "recipient is not an email address");
            server.store.insert("outbox", json("recipient", recipient, "subject", "Test #" + doc.opt("num"),
                    "attachment", "Test #" + doc.opt("num") + ".pdf", "attachment_size", pdf(lines(doc)).length,
                    "measurement", doc.getInt("_id"), "_user_id", r.account.owner));
            return reply(200, json("_status", "OK"));
        });
    }

    /** The measurement the account may see, or null. */
    private static JSONObject measurement(KolibriServer server, KolibriServer.Request r, String id) {
        JSONObject doc = server.store.get("measurements", Integer.parseInt(id));
        if (r.account == null || doc == null || doc.optBoolean("_deleted")) return null;
        boolean own = doc.optInt("_user_id") == r.account.owner;
        return own || RemoteRoutes.shared(server.store, r.account.owner, "measurements", doc) ? doc : null;
    }

    /** The text of the result: its header, then every parameter group with its rows. */
    private static List<String> lines(JSONObject doc) throws JSONException {
        List<String> lines = new ArrayList<>();
        lines.add("Test #" + doc.opt("num") + "   " + doc.optString("timestamp") + " " + doc.optString("timezone"));
        lines.add("Patient " + doc.opt("_patient_id") + "   executor " + doc.optString("executor"));
        lines.add("Diseases " + doc.optInt("count_of_diseases") + "   findings " + doc.optInt("count_of_findings")
                + "   noise " + doc.opt("sourcesignal_noisestd_value") + "   quality " + doc.opt("sourcesignal_usefulpercentage_value") + "%");
        JSONObject parameters = doc.optJSONObject("measurements_parameters");
        for (String k : parameters == null ? new ArrayList<String>() : parameters.keySet()) {
            for (String group : parameters.getJSONObject(k).keySet()) {
                lines.add("");
                lines.add(group);
                JSONObject rows = parameters.getJSONObject(k).getJSONObject(group);
                for (String n : rows.keySet()) {
                    JSONObject p = rows.getJSONObject(n);
                    lines.add("  " + p.optString("name") + ": " + p.optString("value") + " " + p.optString("units")
                            + "   (" + p.optString("norm_min") + " - " + p.optString("norm_max") + ")");
                }
            }
        }
        return lines;
    }

    /** A one-page PDF 1.4 of the lines in Helvetica: catalog, pages, page, font, content stream and xref. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 40 800 Td\n");
        for (String line : lines) text.append('(').append(line.replaceAll("([\\\\()])", "\\\\$1")).append(") '\n");
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
