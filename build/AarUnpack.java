// Build helper, run by pom.xml: Maven puts no aar on a classpath and aars carry no R classes. This unpacks
// each listed aar's classes.jar into the class output and compiles the R class of every aar's package from
// its R.txt, giving each resource name one distinct id across all aars.
// Arguments: the aar list (path-separated, from dependency:build-classpath), the class output, a scratch dir.
import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class AarUnpack {
    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[1]), src = Paths.get(args[2]);
        Map<String, Map<String, String>> packages = new TreeMap<>();  // package -> "type name" -> R.txt line
        Map<String, Integer> ids = new HashMap<>(), typeIds = new HashMap<>();  // "type name" -> id, type -> its id byte
        // The list file holds one path-separated line, and trim drops its trailing newline so the
        // last aar path stays exact.
        for (String aar : Files.readString(Paths.get(args[0])).trim().split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) {
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(zip.getEntry("classes.jar")))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        if (e.isDirectory()) continue;
                        Path target = out.resolve(e.getName());
                        Files.createDirectories(target.getParent());
                        // A class found in more than one aar ends up as the copy from the aar
                        // listed last.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                Matcher pkg = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes()));
                pkg.find();
                // Aars that share a package share one map, and putIfAbsent below keeps the line
                // from the first of them.
                Map<String, String> entries = packages.computeIfAbsent(pkg.group(1), k -> new LinkedHashMap<>());
                ZipEntry rTxt = zip.getEntry("R.txt");
                // An aar without R.txt still gets an R class for its package, and that class holds
                // no types.
                if (rTxt == null) continue;
                for (String line : new String(zip.getInputStream(rTxt).readAllBytes()).split("\n")) {
                    // An R.txt line reads "type kind name value", such as "int attr colorAccent
                    // 0x7f010000". The limit of 4 keeps an array value such as "{ 0x7f010000,
                    // 0x7f010001 }" in one field.
                    String[] f = line.trim().split(" ", 4);
                    if (f.length < 4) continue;
                    entries.putIfAbsent(f[1] + " " + f[2], line.trim());
                    // Styleable lines keep their R.txt values, which are array contents and
                    // indexes. A name gets an id only the first time it is seen.
                    if (!f[1].equals("styleable") && !ids.containsKey(f[1] + " " + f[2])) {
                        int type = typeIds.computeIfAbsent(f[1], t -> typeIds.size() + 1);
                        // The type byte comes from the order in which types first appear, and the
                        // low bits count the ids made so far. The first attr gets 0x7f010000, and
                        // a string seen next gets 0x7f020001.
                        ids.put(f[1] + " " + f[2], 0x7f000000 | type << 16 | ids.size());
                    }
                }
            }
        }
        List<File> sources = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> pkg : packages.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            // This relies on each int[] line coming before its index lines, an order the
            // LinkedHashMap keeps from R.txt.
            String array = "";  // the styleable array that the index lines below it belong to
            Map<String, String> arrayAttrs = new HashMap<>();  // "array index" -> attr name
            List<String[]> arrays = new ArrayList<>();
            for (String line : pkg.getValue().values()) {
                String[] f = line.split(" ", 4);
                StringBuilder type = types.computeIfAbsent(f[1], t -> new StringBuilder());
                if (f[0].equals("int[]")) {
                    array = f[2];
                    arrays.add(f);
                } else if (f[1].equals("styleable")) {
                    // For array "View", the line "int styleable View_padding 0" maps "View 0" to
                    // "padding".
                    arrayAttrs.put(array + " " + f[3], f[2].substring(array.length() + 1));
                    type.append("public static int ").append(f[2]).append(" = ").append(f[3]).append(";\n");
                } else {
                    type.append("public static int ").append(f[2]).append(" = ").append(ids.get(f[1] + " " + f[2])).append(";\n");
                }
            }
            for (String[] f : arrays) {
                // "{ }" becomes one empty string, and the loop below stops at it, giving an empty
                // array.
                String[] values = f[3].replaceAll("[{} ]", "").split(",");
                StringJoiner list = new StringJoiner(", ");
                for (int i = 0; i < values.length && !values[i].isEmpty(); i++) {
                    int value = Integer.decode(values[i]);
                    // A zero entry takes the new id of the attr at that index, or 0 if that attr
                    // got none. Nonzero entries are kept.
                    list.add(String.valueOf(value != 0 ? value : ids.getOrDefault("attr " + arrayAttrs.get(f[2] + " " + i), 0)));
                }
                // The int[] line itself created the styleable builder above, so this get finds it.
                types.get("styleable").append("public static int[] ").append(f[2]).append(" = {").append(list).append("};\n");
            }
            StringBuilder r = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            // The TreeMap writes the nested type classes in name order.
            types.forEach((type, body) -> r.append("public static final class ").append(type).append(" {\n").append(body).append("}\n"));
            Path file = src.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, r.append("}\n"));
            sources.add(file.toFile());
        }
        var javac = ToolProvider.getSystemJavaCompiler();
        try (var files = javac.getStandardFileManager(null, null, null)) {
            List<String> options = List.of("-d", out.toString(), "--release", "8", "-nowarn");
            if (!javac.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call()) {
                throw new IllegalStateException("R classes did not compile");
            }
        }
    }
}
