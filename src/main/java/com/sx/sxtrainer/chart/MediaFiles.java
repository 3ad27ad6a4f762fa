package com.sx.sxtrainer.chart;

import com.sx.sxtrainer.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/** Класс предназначен для определения типа и получения адресов
 * медиа-контента
 */
public class MediaFiles {
	/**
	 * Directories pass this filter too, and listMediaFiles drops them afterwards, so only the top
	 * level is listed.
	 */
	public static class ImageFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			// pathname is image file
			return file.isDirectory() || isImageFile(file.getAbsolutePath());
		}
	}

	public static class VideoFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			// pathname is video file
			return file.isDirectory() || isVideoFile(file.getAbsolutePath());
		}
	}
	
	/**
	 * Returns null rather than an empty list when the directory is missing or unreadable. In that
	 * case listFiles returns null and the loop's NullPointerException is caught. Results are
	 * absolute paths in listFiles order, which is unspecified.
	 */
	public static List<String> listMediaFiles(String directoryPath, boolean videoMode) {
		List<String> fileList = new ArrayList<>();
		FileFilter filter;

		if (videoMode) {
			filter = new VideoFileFilter();
		}
		else {
			filter = new ImageFileFilter();
		}

		// Создаем объект File для указанного пути
		try {
			File directory = new File(directoryPath);

			// Получаем список всех файлов и папок в директории, используя наш фильтр
			File[] files = directory.listFiles(filter);

			// Проходим по каждому файлу/папке
			for (File file : files) {
				// Проверяем, что файл не является директорией
				if (!file.isDirectory()) {
					// Добавляем путь файла в массив
					fileList.add(file.getAbsolutePath());
				}
			}
		} catch (NullPointerException e) {
			// Директория не существует или недоступна, возвращаем null
			return null;
		}

		return fileList;
	}

	/**
	 * A new list is returned on each call, in order image1 to image10. ImageCounter assumes
	 * exactly ten entries.
	 */
	public static List<Integer> getRawImageIds() {
		List<Integer> imageIds = new ArrayList<>();
		
		imageIds.add(R.raw.image1);
		imageIds.add(R.raw.image2);
		imageIds.add(R.raw.image3);
		imageIds.add(R.raw.image4);
		imageIds.add(R.raw.image5);
		imageIds.add(R.raw.image6);
		imageIds.add(R.raw.image7);
		imageIds.add(R.raw.image8);
		imageIds.add(R.raw.image9);
		imageIds.add(R.raw.image10);

		return imageIds;
	}

	/**
	 * Определяет является ли параметр ссылкой
	 *
	 * @param argument String параметр для проверки
	 * @return boolean является ли параметр ссылкой?
	 */
	public static boolean isUrl(String argument) {
		return argument.startsWith("https://") || argument.startsWith("http://");
	}

	/** Помощник, который обрезает строку на основе =
	 * @param inputString строка для обрезки
	 * @return String часть строки после первого =
	 */
	public static String getAfterEquals(String inputString) {

		// With no "=", indexOf gives -1 and the whole string is returned. Only the first "="
		// splits, so "a=b=c" gives "b=c".
		int equalsIndex = inputString.indexOf("=");

		return inputString.substring(equalsIndex + 1, inputString.length());
	}

	/**
	 * Помощник, определяет является ли файл изображением
	 * @param pathname параметр для проверки
	 * @return boolean является ли параметр изображением?
	 */
	private static boolean isImageFile(String pathname) {
		// Extension checks here are case-sensitive on the full path.
		return pathname.endsWith(".jpg") || pathname.endsWith(".png");
	}

	/**
	 * Помощник, определяет является ли файл видео
	 * @param pathname параметр для проверки
	 * @return boolean является ли параметр видео?
	 */
	private static boolean isVideoFile(String pathname) {
		return pathname.endsWith(".avi") || pathname.endsWith(".mp4")
				|| pathname.endsWith(".mkv") || pathname.endsWith(".3gp")
				|| pathname.endsWith(".wmv") || pathname.endsWith(".aaf")
				|| pathname.endsWith(".asf") || pathname.endsWith(".bik")
				|| pathname.endsWith(".cpk") || pathname.endsWith(".flv")
				|| pathname.endsWith(".mov") || pathname.endsWith(".mpeg")
				|| pathname.endsWith(".mxf") || pathname.endsWith(".nut")
				|| pathname.endsWith(".nsv") || pathname.endsWith(".gt")
				|| pathname.endsWith(".smk") || pathname.endsWith(".vivo");
	}
}
