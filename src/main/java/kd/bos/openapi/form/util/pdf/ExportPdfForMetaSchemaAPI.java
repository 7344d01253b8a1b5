/*
 * Writes the document of v2 APIs as a PDF (OpenPDF): per API its address, method, operation,
 * business object and description, tables of headers, request and response parameters, and the
 * sample request and response. Text is set in a CJK font found on the machine (setting
 * openapi.pdf.font, else a known system font), else in Helvetica. Returns the file's path.
 */
package kd.bos.openapi.form.util.pdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.form.util.OpenApiDataPreviewUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.util.Pair;

/**
 * Stateless. Each call writes a new temporary file and returns its path; the file is never deleted
 * here, so the caller must remove it, for example through a download helper that deletes after
 * caching.
 */
public class ExportPdfForMetaSchemaAPI {
    private static final String RES = "bos-open-formplugin";
    /**
     * An entry ending in ",0" names face 0 of a TrueType collection. baseFont strips that suffix
     * only for the existence check and passes the full string to createFont.
     */
    private static final String[] FONTS = {"/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc,0",
            "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc,0", "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0",
            "/usr/share/fonts/truetype/arphic/uming.ttc,0", "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf",
            "C:/Windows/Fonts/simsun.ttc,0"};

    private ExportPdfForMetaSchemaAPI() {
    }

    public static String generateSinglePdf(Long id) throws Exception {
        // A single id goes through the batch path, so a missing API yields a PDF holding only the
        // "not found" note.
        return batchGeneratePdf(new Object[]{id});
    }

    /** One PDF holding every API of ids, each starting on a new page. */
    public static String batchGeneratePdf(Object[] ids) throws Exception {
        // The file is created in the JVM temporary directory under the openapi_ prefix.
        File file = File.createTempFile("openapi_", ".pdf");
        Document doc = new Document(PageSize.A4);
        try (OutputStream out = new FileOutputStream(file)) {
            // The writer must be bound to the document before open() so that content added
            // afterwards reaches the file stream.
            PdfWriter.getInstance(doc, out);
            doc.open();
            // The font is chosen once per document, and all three sizes share it.
            BaseFont bf = baseFont();
            Font title = new Font(bf, 16, Font.BOLD);
            Font head = new Font(bf, 12, Font.BOLD);
            Font text = new Font(bf, 9, Font.NORMAL);
            // first stays true until an API is written. It suppresses newPage before the first API
            // and, if still true at the end (empty ids or every id failing to load), triggers the
            // "no API found" note so the PDF is never empty.
            boolean first = true;
            for (Object id : ids) {
                DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "openapi_apilist");
                if (api == null) {
                    continue;
                }
                if (!first) {
                    doc.newPage();
                }
                first = false;
                writeApi(doc, api, title, head, text);
            }
            if (first) {
                doc.add(new Paragraph(ResManager.loadKDString("没有找到要导出的API。", "ExportPdfForMetaSchemaAPI_0", RES), text));
            }
            // close() runs inside the try so the PDF is finished before the stream closes; an
            // exception thrown earlier leaves a partial file on disk.
            doc.close();
        }
        return file.getPath();
    }

    private static void writeApi(Document doc, DynamicObject api, Font title, Font head, Font text) throws Exception {
        doc.add(new Paragraph(api.getString("name") + " (" + api.getString("number") + ")", title));
        line(doc, text, "API地址", api.getString("urlformat"), "ExportPdfForMetaSchemaAPI_1");
        // Only the value "0" is shown as GET; every other value, including null, is shown as POST.
        line(doc, text, "请求方式", "0".equals(api.getString("httpmethod")) ? "GET" : "POST", "ExportPdfForMetaSchemaAPI_2");
        line(doc, text, "操作", api.getString("operation"), "ExportPdfForMetaSchemaAPI_3");
        // bizobject is printed only when it is a loaded reference object, otherwise as an empty
        // value.
        Object biz = api.get("bizobject");
        line(doc, text, "业务对象", biz instanceof DynamicObject ? ((DynamicObject) biz).getString("number") : "", "ExportPdfForMetaSchemaAPI_4");
        line(doc, text, "描述", api.getString("discription"), "ExportPdfForMetaSchemaAPI_5");

        section(doc, head, ResManager.loadKDString("请求头", "ExportPdfForMetaSchemaAPI_6", RES));
        // The header table is added even when it has no rows, leaving just its caption row.
        PdfPTable headers = table(text, 3, "名称", "默认值", "描述");
        for (DynamicObject row : api.getDynamicObjectCollection("headerentryentity")) {
            cells(headers, text, row.getString("headername"), row.getString("headerdefaultvalue"), row.getString("headerdes"));
        }
        doc.add(headers);
        DynamicObjectCollection body = api.getDynamicObjectCollection("bodyentryentity");
        DynamicObjectCollection resp = api.getDynamicObjectCollection("respentryentity");
        section(doc, head, ResManager.loadKDString("请求参数", "ExportPdfForMetaSchemaAPI_7", RES));
        doc.add(params(text, body, "paramname", "paramtype", "must", "bodyparamdes", "example", "body_level"));
        section(doc, head, ResManager.loadKDString("返回参数", "ExportPdfForMetaSchemaAPI_8", RES));
        doc.add(params(text, resp, "respparamname", "respparamtype", "respparammust", "respdes", "respexample", "resp_level"));
        sample(doc, head, text, ResManager.loadKDString("请求示例", "ExportPdfForMetaSchemaAPI_9", RES), "bodyentryentity", body, api);
        sample(doc, head, text, ResManager.loadKDString("响应示例", "ExportPdfForMetaSchemaAPI_10", RES), "respentryentity", resp, api);
    }

    private static PdfPTable params(Font text, DynamicObjectCollection rows, String name, String type, String must,
                                    String desc, String example, String level) {
        PdfPTable table = table(text, 5, "参数名称", "类型", "必填", "描述", "示例");
        for (DynamicObject row : rows) {
            StringBuilder indent = new StringBuilder();
            // Each level above 1 adds four spaces before the name: level 3 gives eight spaces, and
            // levels 0 and 1 give none. Rows are printed in collection order, so the indentation
            // only reads as a tree if the grid keeps children under their parent.
            for (int i = 1; i < DataUtil.i(row.get(level)); i++) {
                indent.append("    ");
            }
            // Only must = "1" shows as Yes; anything else, including empty, shows as No.
            cells(table, text, indent + row.getString(name), row.getString(type),
                    "1".equals(row.getString(must)) ? ResManager.loadKDString("是", "ExportPdfForMetaSchemaAPI_11", RES)
                            : ResManager.loadKDString("否", "ExportPdfForMetaSchemaAPI_12", RES),
                    row.getString(desc), row.getString(example));
        }
        return table;
    }

    private static void sample(Document doc, Font head, Font text, String title, String entryKey,
                               DynamicObjectCollection rows, DynamicObject api) throws Exception {
        // An empty grid produces neither the heading nor a sample.
        if (rows.isEmpty()) {
            return;
        }
        try {
            // The sample map is built from the grid rows, the API's operation and its numeric
            // method; only the pair's key is printed.
            Pair<Map<String, Object>, Boolean> pair = OpenApiDataPreviewUtil.getDataPair(title, entryKey, rows,
                    api.getString("operation"), DataUtil.i(api.get("httpmethod")));
            // The heading is added only after getDataPair succeeds, so a failure leaves neither a
            // heading nor a sample behind.
            section(doc, head, title);
            doc.add(new Paragraph(JSON.toJSONString(pair.getKey(), SerializerFeature.PrettyFormat), text));
        } catch (RuntimeException e) {
            // incomplete parameters: the document goes without this sample
        }
    }

    private static void line(Document doc, Font text, String label, String value, String resId) throws Exception {
        // The label is localized through resId, followed by a full-width colon; a null value
        // prints as empty.
        doc.add(new Paragraph(ResManager.loadKDString(label, resId, RES) + "：" + (value == null ? "" : value), text));
    }

    private static void section(Document doc, Font head, String title) throws Exception {
        Paragraph p = new Paragraph(title, head);
        p.setSpacingBefore(8f);
        p.setSpacingAfter(4f);
        doc.add(p);
    }

    private static PdfPTable table(Font text, int columns, String... captions) {
        PdfPTable table = new PdfPTable(columns);
        table.setWidthPercentage(100f);
        // The caption row is a header row, so OpenPDF repeats it on each page a long table spans.
        table.setHeaderRows(1);
        for (int i = 0; i < captions.length; i++) {
            // Caption resource ids come from the column count and position: in the five-column
            // parameter table, "类型" is looked up as ExportPdfForMetaSchemaAPI_h5_1.
            PdfPCell cell = new PdfPCell(new Phrase(ResManager.loadKDString(captions[i], "ExportPdfForMetaSchemaAPI_h" + columns + "_" + i, RES), text));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cell);
        }
        return table;
    }

    /**
     * Callers pass exactly as many values as the table has columns (three or five), which keeps
     * each grid row on one table row.
     */
    private static void cells(PdfPTable table, Font text, String... values) {
        for (String value : values) {
            table.addCell(new PdfPCell(new Phrase(value == null ? "" : value, text)));
        }
    }

    private static BaseFont baseFont() throws Exception {
        String configured = System.getProperty("openapi.pdf.font");
        // A configured path is used without an existence check, so a bad setting makes createFont
        // throw and the whole export fails.
        if (configured != null) {
            return BaseFont.createFont(configured, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        }
        for (String font : FONTS) {
            // "/x/wqy-zenhei.ttc,0" is checked as "/x/wqy-zenhei.ttc"; a .ttf entry has no suffix
            // and is checked as written.
            String path = font.endsWith(",0") ? font.substring(0, font.length() - 2) : font;
            if (new File(path).isFile()) {
                return BaseFont.createFont(font, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            }
        }
        // Built-in Helvetica with WinAnsi encoding is not embedded and has no CJK glyphs, so
        // Chinese labels and values will not render with it.
        return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
    }
}
