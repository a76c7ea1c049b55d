// Stand-in for Minecraft's LifecycledResourceManagerImpl / MultiPackResourceManager (class_6861): the mod's
// class-path assets (pack "punchy"), then each resource-pack folder, lowest priority first.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.class_2960;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Only client assets are served here, while Minecraft builds its resource manager for one resource
 * type at a time, so a pack's data folder is never read by this class.
 */
public final class PackResourceManager implements class_3300 {
    /** A pack: its id and its assets folder (holding one folder per namespace). */
    private record Pack(String id, Path assets) {
    }

    private final List<Pack> packs = new ArrayList<>();
    /** The same packs, as the pack repository's enabled list. */
    public final class_3283 repository;

    /** Each folder is a resource pack holding assets/<ns>/...; its pack id is "file/<folder name>". */
    public PackResourceManager(List<Path> packFolders) {
        Path modAssets = classPathAssets();
        if (modAssets != null) {
            packs.add(new Pack("punchy", modAssets));
        }
        for (Path folder : packFolders) {
            // Each pack is read only as a plain folder, with no pack.mcmeta, so a zipped pack
            // yields no resources here, whereas Minecraft also loads zip packs and applies their
            // metadata.
            packs.add(new Pack("file/" + folder.getFileName(), folder.resolve("assets")));
        }
        repository = new class_3283(packs.stream().map(pack -> new class_3288(pack.id())).toList());
    }

    /** The class path's assets folder (the one holding assets/punchy, in a folder or a jar), or null without one. */
    public static Path classPathAssets() {
        URL url = PackResourceManager.class.getClassLoader().getResource("assets/punchy");
        if (url == null) {
            return null;
        }
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // Opened by an earlier call; Path.of finds it.
                }
            }
            return Path.of(uri).getParent();
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Cannot open the mod's assets at " + url, e);
        }
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        List<class_3298> stack = method_14489(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<class_3298> method_14489(class_2960 id) {
        List<class_3298> stack = new ArrayList<>();
        for (Pack pack : packs) {
            Path file = pack.assets().resolve(id.method_12836()).resolve(id.method_12832());
            if (Files.isRegularFile(file)) {
                stack.add(new class_3298(pack.id(), file));
            }
        }
        return stack;
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        for (Pack pack : packs) {
            list(pack, startingPath, allowedPathPredicate, (id, file) -> found.put(id, new class_3298(pack.id(), file)));
        }
        return found;
    }

    @Override
    public Map<class_2960, List<class_3298>> method_41265(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, List<class_3298>> found = new TreeMap<>();
        for (Pack pack : packs) {
            list(pack, startingPath, allowedPathPredicate,
                    (id, file) -> found.computeIfAbsent(id, k -> new ArrayList<>()).add(new class_3298(pack.id(), file)));
        }
        return found;
    }

    /** Every file under <ns>/<startingPath>/ in every namespace of the pack, as ids the predicate accepts. */
    private static void list(Pack pack, String startingPath, Predicate<class_2960> predicate, BiConsumer<class_2960, Path> out) {
        if (!Files.isDirectory(pack.assets())) {
            return;
        }
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(pack.assets(), Files::isDirectory)) {
            for (Path namespace : namespaces) {
                Path dir = namespace.resolve(startingPath);
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                String ns = namespace.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                        String relative = dir.relativize(file).toString().replace(dir.getFileSystem().getSeparator(), "/");
                        class_2960 id = class_2960.method_60655(ns, startingPath + "/" + relative);
                        if (predicate.test(id)) {
                            out.accept(id, file);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
