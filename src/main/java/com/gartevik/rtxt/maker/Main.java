/*
 * Turns the R$<type> classes found in a jar or classes folder into one sorted text listing.
 * loadRClasses picks entries named like R$<type>.class and groups their type names by package.
 * main then loads each class through a URLClassLoader built over the same input and reads its
 * public static int and int[] fields by reflection. These are merged into RItem values keyed by
 * "type:name", so equal names from different packages share one item and are checked against each
 * other. The items are sorted by type, then name, and written one line each.
 */
package com.gartevik.rtxt.maker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds an R.txt-style listing from the R$<type> classes in a jar or classes folder: one line
 * per public static int or int[] field, merged across every package that has an R class.
 */
public class Main {

    private static void printHelp() {
        System.out.println("R.txt Maker");
        System.out.println("Author: example-dev");
        System.out.println("Web: rtxt-maker.example");
        System.out.println("Version: 1.0.0");
        System.out.println();
        System.out.println("Usage: ");
        System.out.println("java -jar this.jar <jar_file_path|classes_dir> <output_file_path>");
    }

    /**
     * Exactly two arguments, input then output, are required; any other count only prints usage
     * and writes nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            printHelp();
            return;
        }
        File file = new File(args[0]);
        // For an existing directory, toURI ends in a slash, so URLClassLoader reads it as a
        // classes folder rather than a jar.
        if (file.exists()) {
            // 创建类加载器
            URLClassLoader classLoader = new URLClassLoader(new URL[]{file.toURI().toURL()});

            // 加载Zip文件中所有R类
            List<RClass> list = loadRClasses(file);

            // RItem映射表
            Map<String, RItem> itemMap = new HashMap<>();

            // 遍历类
            for (RClass rc : list) {
                for (int i = 0; i < rc.getTypeCount(); i++) {
                    // A class that fails to load, or is not public, skips only that one type;
                    // other types and packages still run.
                    try {
                        String type = rc.getType(i); // 类型
                        String className = rc.getTypeClass(i); // 类名

                        // 加载类
                        Class<?> cls = classLoader.loadClass(className);
                        if (!Modifier.isPublic(cls.getModifiers())) {
                            continue;
                        }

                        // 遍历所有字段
                        Field[] fields = cls.getDeclaredFields();
                        for (Field field : fields) {
                            try {
                                Class<?> fieldType = field.getType();
                                int modifiers = field.getModifiers();
                                // Instance and non-public fields are skipped, and fields of any
                                // other type, such as long, match neither branch and are ignored.
                                if (!Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
                                    continue; // 必须是公共静态
                                }
                                if (Objects.equals(fieldType, int.class)) {
                                    // int类型字段
                                    int value = field.getInt(null);
                                    String key = String.format("%s:%s", type, field.getName());

                                    // 记录值，如果值已经存在，则比较
                                    RItem item = itemMap.computeIfAbsent(key, k -> new RItem(type, field.getName(), value));
                                    // The first time a key is seen, the item is created with this
                                    // same value, so the check passes. Suppose a later package has
                                    // string:title as 0x7f0b0002 where the first had 0x7f0b0001.
                                    // The item is then flagged and its value becomes 0.
                                    item.setInt(value);
                                } else if (Objects.equals(fieldType, int[].class)) {
                                    // int[]类型字段
                                    int[] value = (int[]) field.get(null);
                                    String key = String.format("%s:%s", type, field.getName());

                                    // 记录值，如果值已经存在，则比较
                                    RItem item = itemMap.computeIfAbsent(key, k -> new RItem(type, field.getName(), value));
                                    // A new item holds this very array, so comparing it with
                                    // itself finds no conflict. A key first seen as int and now as
                                    // int[] becomes a conflict with value 0.
                                    item.setIntArray(value);
                                }
                            } catch (Exception ignore) {
                                // 解析字段失败，跳过
                            }
                        }
                    } catch (Exception ignore) {
                        // 加载类失败，跳过
                    }
                }
            }

            // 所有R项
            List<RItem> items = new ArrayList<>(itemMap.values());
            // 排序
            items.sort((o1, o2) -> {
                // The order is case-sensitive String order, so "attr:Z" sorts before "attr:a", and
                // "attr" types come before "string".
                int byType = o1.getType().compareTo(o2.getType());
                if (byType == 0) {
                    return o1.getName().compareTo(o2.getName());
                }
                return byType;
            });

            File out = new File(args[1]);
            File parent = out.getParentFile();
            // The parent is null for a bare file name, which is written to the working directory
            // with no folder created.
            if (null != parent && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("CreateDirectoryFailed: " + parent.getAbsolutePath());
            }
            // An existing output file is overwritten. Text is UTF-8, and newLine uses the platform
            // line separator.
            try (FileOutputStream fos = new FileOutputStream(out);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                 BufferedWriter bw = new BufferedWriter(osw)) {
                for (RItem item : items) {
                    String line = item.getLine();
                    // Conflicting items still get a line in the file, but on the console they go
                    // to stderr so they stand out.
                    if (item.isConflict()) {
                        System.err.println(line);
                    } else {
                        System.out.println(line);
                    }
                    bw.write(line);
                    bw.newLine();
                }
            }
        } else {
            throw new IOException("FileNotFound: " + file.getAbsolutePath());
        }
    }

    /**
     * Returns one RClass per package holding R$ entries, in HashMap order. The sort in main makes
     * the final listing independent of that order.
     */
    private static List<RClass> loadRClasses(File input) throws IOException {
        Map<String, RClass> map = new HashMap<>();
        List<String> names = new ArrayList<>();
        if (input.isDirectory()) {
            // A classes folder: each file is named relative to it, with '/' as in a jar.
            Path root = input.toPath();
            try (Stream<Path> paths = Files.walk(root)) {
                // Files.walk also yields the root and subfolders, so only regular files are kept.
                paths.filter(Files::isRegularFile)
                        .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        } else {
            // Entry names are decoded as UTF-8, and folder entries are skipped so only file names
            // are matched.
            try (ZipFile zipFile = new ZipFile(input, StandardCharsets.UTF_8)) {
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry zipEntry = enumeration.nextElement();
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    names.add(zipEntry.getName());
                }
            }
        }
        for (String name : names) {
            // 只处理 R$xxx.class 形式的条目
            if (!name.matches("^((\\S*/R)|/?R)\\$\\w+\\.class$")) {
                // "com/example/R$string.class" matches, as does "R$attr.class" at the top level.
                // "R$string$1.class" fails because \w cannot match '$', and "FooR$id.class" fails
                // because "/R" must come right before '$'.
                continue;
            }

            int index = name.lastIndexOf('/');
            String type = name.substring(name.lastIndexOf('$') + 1, name.length() - ".class".length());
            // For "com/example/R$string.class" the type is "string" and the package is
            // "com.example". A name with no '/', or only a leading one, gets the empty default
            // package.
            String packageName = index < 0 ? "" : name.substring(0, index).replace('/', '.');
            RClass rc = map.computeIfAbsent(packageName, key -> new RClass(packageName));
            rc.addType(type);
        }
        return new ArrayList<>(map.values());
    }
}
