package com.sx.sxtrainer.chart;

import java.io.File;
import java.util.Objects;

/**
 * Считает количество изображений (.jpg, .png)
 * в папке по пути path. Для папки ресурсов возвращает 10,
 * для несуществующей папки -1.
 */
public class ImageCounter {
    public static int countImages(String path) {
        int count = 0;

        // The resource folder counts as the ten bundled images listed in
        // MediaFiles.getRawImageIds.
        if (Objects.equals(path, "android.resource://com.sx.sxtrainer/raw")) {
            count = 10;
        }
        else {
            File folder = new File(path);

            if (!folder.exists()) {
                return -1;
            }

            // Получаем список файлов в папке
            File[] files = folder.listFiles();
            // A path that is a file, or a folder that can't be read, can't be counted either.
            if (files == null) {
                return -1;
            }

            // Проверяем каждый файл
            for (File file : files) {
                // The match is case-sensitive and not recursive, so ".JPG" files and subfolders
                // are not counted. An empty folder gives 0.
                if (file.isFile() && (file.getName().endsWith(".jpg") || file.getName().endsWith(".png"))) {
                    count++; // Увеличиваем счетчик найденных файлов
                }
            }
        }

        return count;
    }
}
