/*
 * Builds whole EPUB and PNG files in memory. epub() writes the mimetype entry first, stored
 * uncompressed, with its size and CRC set before the write, as a STORED entry needs. It then
 * writes container.xml, one XHTML file per chapter, content.opf and toc.ncx. content.opf and
 * toc.ncx list the chapters through numbered ids that start at 1. esc() escapes text for XML and
 * turns null into an empty string. png() prefixes each RGB row with filter byte 0 and deflates the
 * result. chunk() then frames that data as IHDR (8-bit truecolour), IDAT and IEND, each with a
 * length and a CRC taken over type and data.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files made by the book service replacement: a small EPUB 2 built from a book's chapters, and a
 * one-colour PNG used for covers, icons and default avatars.
 */
final class Media {
    private static final long ZIP_TIME = 1704067200000L; // fixed, so a book's EPUB keeps its size

    private Media() {
    }

    /** chapters holds {title, text} pairs; paragraphs in text are separated by blank lines. */
    static byte[] epub(String id, String title, String author, String language, String publisher,
                       List<String[]> chapters) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry mimeEntry = new ZipEntry("mimetype");
            mimeEntry.setMethod(ZipEntry.STORED);
            mimeEntry.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            mimeEntry.setCrc(crc.getValue());
            mimeEntry.setTime(ZIP_TIME);
            zip.putNextEntry(mimeEntry);
            zip.write(mime);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
            for (int c = 1; c <= chapters.size(); c++) {
                String[] ch = chapters.get(c - 1);
                manifest.append("<item id=\"ch").append(c).append("\" href=\"chapter").append(c)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"ch").append(c).append("\"/>");
                nav.append("<navPoint id=\"np").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>")
                        .append(esc(ch[0])).append("</text></navLabel><content src=\"chapter").append(c)
                        .append(".xhtml\"/></navPoint>");
                StringBuilder body = new StringBuilder("<h2>" + esc(ch[0]) + "</h2>");
                for (String para : ch[1].split("\n\\s*\n")) body.append("<p>").append(esc(para.trim())).append("</p>");
                put(zip, "OEBPS/chapter" + c + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(ch[0])
                        + "</title></head><body>" + body + "</body></html>");
            }
            String uid = "urn:syrelia:book:" + id;
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"BookId\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
                    + "<dc:title>" + esc(title) + "</dc:title><dc:creator opf:role=\"aut\">" + esc(author) + "</dc:creator>"
                    + "<dc:language>" + esc(language) + "</dc:language><dc:publisher>" + esc(publisher) + "</dc:publisher>"
                    + "<dc:identifier id=\"BookId\">" + uid + "</dc:identifier></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
                    + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head>"
                    + "<meta name=\"dtb:uid\" content=\"" + uid + "\"/><meta name=\"dtb:depth\" content=\"1\"/>"
                    + "<meta name=\"dtb:totalPageCount\" content=\"0\"/><meta name=\"dtb:maxPageNumber\" content=\"0\"/>"
                    + "</head><docTitle><text>" + esc(title) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(ZIP_TIME);
        zip.putNextEntry(e);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A PNG of width x height pixels, all of colour rgb (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, p = 0; y < height; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
