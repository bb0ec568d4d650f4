// Stand-in for a device's storage that outlives the app's runs: the launcher's --data=FOLDER (README "Start").
package com.rentaria.host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps the app's data folder (shared preferences, files, databases) in FOLDER/data and the external storage in
 * FOLDER/external: copied into the run's device before the app's Application is created, and back when the run ends.
 */
class DeviceData {
    private final Path folder;
    private final Path data;
    private final Path external;

    /** Restores the device from the folder; call it before the Application is created (the launcher's app is lazy). */
    DeviceData(String folder) throws IOException {
        this.folder = new File(folder).getAbsoluteFile().toPath();
        // where Robolectric puts the app's data folder (ApplicationInfo.dataDir) when it creates the app
        data = RuntimeEnvironment.getTempDirectory().createIfNotExists(com.rentaria.fiberizer.R.class.getPackage().getName() + "-dataDir");
        external = RuntimeEnvironment.getTempDirectory().createIfNotExists("external-storage");
        ShadowEnvironment.setExternalStorageDirectory(external);
        boolean kept = Files.isDirectory(this.folder.resolve("data"));
        copy(this.folder.resolve("data"), data);
        copy(this.folder.resolve("external"), external);
        System.out.println("> device data " + (kept ? "restored from " : "kept from now on in ") + this.folder);
    }

    /** Saves the device's data folder and external storage into the folder, in place of what it held. */
    void save() throws IOException {
        delete(folder.resolve("data"));
        delete(folder.resolve("external"));
        copy(data, folder.resolve("data"));
        copy(external, folder.resolve("external"));
        System.out.println("> device data saved in " + folder);
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : paths.collect(Collectors.toList())) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            List<Path> all = paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path each : all) {
                Files.delete(each);
            }
        }
    }
}
