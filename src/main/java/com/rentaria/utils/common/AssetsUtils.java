/*
 * Copies files and directory trees from the app's packaged assets onto the file system. extract
 * asks AssetManager.list whether a path has children: no children means a single file, which
 * extractFile copies; otherwise the target directory is created and the recursive extractToNew
 * walks every child. An optional ExtractionListener receives progress events during directory
 * extraction. Each copy opens the asset, streams it through StreamUtils.copyStreams and closes
 * both streams.
 */
package com.rentaria.utils.common;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {
    
    /**
     * Directory extraction calls onDirExtracting with the child count on entering each directory,
     * and onFileExtracted after finishing each child entry, directories included, so the two
     * counts balance. For example, a root holding a.txt and sub/b.txt gives onDirExtracting(2),
     * onFileExtracted for a.txt, onDirExtracting(1), then onFileExtracted for b.txt and for sub.
     */
    public static interface ExtractionListener {
        void onDirExtracting(int childCount);
        void onFileExtracted();
    }
    
    private final AssetManager assetManager;
    
    public AssetsUtils(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public void extract(String assetPath, File target) throws IOException {
        extract(assetPath, target, null);
    }
    
    public void extract(String assetPath, File target, ExtractionListener listener) throws IOException {
        String[] assets = assetManager.list(assetPath);
        // An empty listing means the path is a plain file, so single-file extraction runs and the
        // listener gets no events.
        if (assets.length == 0) {
            extractFile(assetPath, target);
        } else {
            callListener(listener, assets.length);
            FileUtils.createDir(target);
            for (String asset : assets) {
                extractToNew(assetPath + "/" + asset, new File(target, asset), listener);
            }
        }
    }
    
    private File extractToNew(String assetPath, File target, ExtractionListener listener) throws IOException {
        String[] assets = assetManager.list(assetPath);
        if (assets.length == 0) {
            extractFileToFile(assetPath, target);
        } else {
            FileUtils.createDir(target);
            callListener(listener, assets.length);
            for (String asset : assets) {
                extractToNew(assetPath + "/" + asset, new File(target, asset), listener);
            }
        }
        callListener(listener);
        return target;
    }
    
    private static void callListener(ExtractionListener listener) {
        if (listener != null)
            listener.onFileExtracted();
    }
    
    private static void callListener(ExtractionListener listener, int childCount) {
        if (listener != null)
            listener.onDirExtracting(childCount);
    }

    public void extractFile(String assetPath, File target) throws IOException {
        if (target.isDirectory())
            extractFileToExistingDir(assetPath, target);
        else
            extractFileToFile(assetPath, target);
    }
    
    public void extractFileToFile(String assetPath, File target) throws IOException {
        InputStream asset = assetManager.open(assetPath);
        try {
            OutputStream file = new FileOutputStream(target);
            try {
                StreamUtils.copyStreams(asset, file);
            } finally {
                file.close();
            }
        } finally {
            asset.close();
        }
    }
    
    public void extractFileToExistingDir(String assetPath, File targetDir) throws IOException {
        String filename = new File(assetPath).getName();
        File target = new File(targetDir, filename);
        extractFileToFile(assetPath, target);
    }
}
