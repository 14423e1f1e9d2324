import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step: writes each AAR's R class from its R.txt, as Android's build does for the
 * libraries of an app. A resource that res/values/public.xml pins keeps that id, so a library
 * finds the app's own resource under it; every other name gets one id of its own, in types that
 * the app's package does not use. A package whose R.java the sources already hold is left alone.
 * Arguments: the folder of AARs, public.xml, the source folder, the output folder.
 */
public class LibraryR {
    public static void main(String[] args) throws Exception {
        Path sources = Path.of(args[2]);
        Path out = Path.of(args[3]);
        Map<String, Integer> ids = new HashMap<>();
        Matcher pin = Pattern.compile("<public type=\"(\\w+)\" name=\"([^\"]+)\" id=\"0x(\\p{XDigit}+)\"")
                .matcher(Files.readString(Path.of(args[1])));
        while (pin.find()) {
            ids.put(pin.group(1) + "/" + pin.group(2).replace('.', '_'), Integer.parseUnsignedInt(pin.group(3), 16));
        }
        Map<String, Integer> typeIds = new HashMap<>();
        Map<String, Integer> entries = new HashMap<>();
        Pattern packageName = Pattern.compile("package=\"([^\"]+)\"");

        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Path.of(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry rTxt = zip.getEntry("R.txt");
                    if (rTxt == null || rTxt.getSize() == 0) {
                        continue;
                    }
                    Matcher pkg = packageName.matcher(new String(
                            zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8));
                    pkg.find();
                    Path file = Path.of(pkg.group(1).replace('.', '/'), "R.java");
                    if (Files.exists(sources.resolve(file))) {
                        continue;
                    }
                    Map<String, StringBuilder> types = new TreeMap<>();
                    try (BufferedReader lines = new BufferedReader(new InputStreamReader(zip.getInputStream(rTxt), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = lines.readLine()) != null) {
                            // "int type name value", or "int[] styleable name { ... }"
                            String[] part = line.split(" ", 4);
                            String value = part[3];
                            if (part[0].equals("int") && !part[1].equals("styleable")) {
                                String key = part[1] + "/" + part[2];
                                if (!ids.containsKey(key)) {
                                    int type = typeIds.computeIfAbsent(part[1], t -> 0x20 + typeIds.size());
                                    int entry = entries.merge(part[1], 1, Integer::sum);
                                    ids.put(key, 0x7f000000 | type << 16 | entry);
                                }
                                value = String.format("0x%08x", ids.get(key));
                            } else if (part[0].equals("int[]")) {
                                value = "new int[] " + value;
                            }
                            types.computeIfAbsent(part[1], t -> new StringBuilder())
                                    .append("    public static ").append(part[0]).append(' ').append(part[2])
                                    .append(" = ").append(value).append(";\n");
                        }
                    }
                    StringBuilder java = new StringBuilder("package " + pkg.group(1) + ";\n\npublic final class R {\n");
                    types.forEach((type, fields) -> java.append("  public static final class ").append(type)
                            .append(" {\n").append(fields).append("  }\n"));
                    Files.createDirectories(out.resolve(file).getParent());
                    Files.writeString(out.resolve(file), java.append("}\n"));
                }
            }
        }
    }
}
