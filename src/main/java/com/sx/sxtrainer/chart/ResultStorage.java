package com.sx.sxtrainer.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sx.sxtrainer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class ResultStorage {

	/**
	 * The date stamp is computed once when the class loads, so every table saved during one
	 * process run carries that day's date, even after midnight.
	 */
	private static final Calendar calendar = Calendar.getInstance();
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
	private static final String dateStamp = dateFormat.format(calendar.getTime());

	/**
	 * These rows are built by appending cells in saveTableResult, which resets them on each call.
	 * They are shared static state, so overlapping calls would mix their cells.
	 */
	private static String columnInfoRow = "<tr> <th>Info Collums</th>";
	private static String movieInfoRow = "<tr> <th>Info Movie</th>";
	private static String testRow = "<tr> <th>Test</th>";

	/**
	 * Метод предназначен для создания скриншота view
	 *
	 * @param viewToCapture View, который надо сохранить
	 * @param excludedViews Массив View, которые надо исключить
	 * @return Bitmap созданное изображение
	 */
	public static Bitmap captureView(View viewToCapture, View[] excludedViews) {
		// Excluded views are hidden only for the capture and are then always set to VISIBLE,
		// whatever visibility they had before.
		for (View view : excludedViews) {
			view.setVisibility(View.GONE);
		}

		viewToCapture.setDrawingCacheEnabled(true);
		// The copy is taken while the drawing cache is enabled, because the cache is switched off
		// right after.
		Bitmap bitmap = Bitmap.createBitmap(viewToCapture.getDrawingCache());
		viewToCapture.setDrawingCacheEnabled(false);

		for (View view : excludedViews) {
			view.setVisibility(View.VISIBLE);
		}

		return bitmap;
	}

	/**
	 * Метод предназначен для вставки созданного скриншота в галерею
	 *
	 * @param context Текущий контекст активити
	 * @param bitmap  Bitmap представляющий изображение
	 * @return Uri созданного файла, or null after a failure toast when the gallery took no image
	 */
	public static Uri insertImageToGallery(Context context, Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// The gallery title is "SX_" plus a yyyyMMdd_HHmmss timestamp, with no extension.
		String inserted = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, createTimestampName(), null);
		if (inserted == null) {
			Toast.makeText(context, context.getString(R.string.image_not_saved_msg), Toast.LENGTH_SHORT).show();
			return null;
		}
		return Uri.parse(inserted);
	}

	/**
	 * Метод создаёт файл с изображением и заданным путём расположения
	 *
	 * @return File созданное изображение
	 */
	private static File createImageFile() {
		// Returns null when the Results folder neither exists nor can be created.
		File foldername = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles/Results");

		/* Этап 1: создание папки SX-TrainerFiles для хранения параметров и результатов */
		if (foldername.exists() || foldername.mkdirs()) {
			final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// Names are unique only to the second, so two captures within one second share a name
			// and the later one overwrites the earlier.
			return new File(foldername.getPath() + File.separator + "SX_" + timestamp + ".png");
		}
		else {
			return null;
		}
	}

	private static String createTimestampName() {
		final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return "SX_" + timestamp;
	}

	/**
	 * Метод предназначен для сохранения таблицы баллов текста в файл
	 *
	 * @param context      Текущий контекст приложения
	 * @param sessionCount Номер сессии
	 * @param activeMovie  Номер текущего фильма
	 * @param movieScores      Текущий счёт: Actual score
	 * @param movieSize        Размер нулевого блока: Размер сферы
	 * @param columnScores     Текущий счёт: Actual score
	 * @param columnSize       Размер нулевого блока: Размер сферы
	 * @param testAnswers     Список ответов Теста
	 * @return String имя сохранённого файла или null
	 */

	public static String saveTableResult(Context context, int sessionCount, int activeMovie, ArrayList<Integer> movieScores,
										 ArrayList<Integer> movieSize, ArrayList<Integer> columnScores,
										 ArrayList<Integer> columnSize, ArrayList<Integer> testAnswers) {

		// clear all lines
		columnInfoRow = "<tr> <th>Info Collums</th>";
		movieInfoRow = "<tr> <th>Info Movie</th>";
		testRow = "<tr> <th>Test</th>";

		/* Этап 1: создание папки SX-TrainerFiles для хранения параметров и результатов */
		File foldername = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles/Results");
		Log.i("Esfer0", "saveTableResult: " + foldername);

		if (foldername.exists() || foldername.mkdirs()) {
			/* Этап 2: сохранение результатов сессии */
			String fileStr = "SX_" + dateStamp + "." + activeMovie + "_Sess_" + sessionCount + "_(Full).html";
			File file;
			int copyNumber = 0;
			boolean searchingName = true;
			// The loop ends only through a return in the branch where the name is free.
			while (searchingName) {
				file = new File(foldername.getPath() + "/" + fileStr);
				if (file.exists()) {
					// Подбираем свободное имя файла: _(Full)(1), _(Full)(2), ...
					if (copyNumber == 1) {
						fileStr = fileStr.replace("_(Full).", "_(Full)(1).");
					}
					else if (copyNumber > 1) {
						fileStr = fileStr.replace("_(Full)(" + (copyNumber - 1) + ")", "_(Full)(" + copyNumber + ")");
					}
					copyNumber++;
				}
				else {
					// movieSize needs at least as many entries as movieScores, because both are
					// read by the same index. The same holds for columnSize against columnScores.
					// Negative scores and sizes are written as 0.
					for (int activeIndex = 0; activeIndex < movieScores.size(); ++activeIndex) {
						int size = movieSize.get(activeIndex);
						int score = movieScores.get(activeIndex);
						if (size < 0) {
							size = 0;
						}
						if (score < 0) {
							score = 0;
						}
						movieInfoRow += "<td>" + score + "% / " + size + context.getString(R.string.size_graph) + "</td>";
					}

					for (int i = 0; i < columnScores.size(); i++) {
						int size = columnSize.get(i);
						int score = columnScores.get(i);
						if (size < 0) {
							size = 0;
						}
						if (score < 0) {
							score = 0;
						}
						columnInfoRow += "<td>" + score + "% / " + size + context.getString(R.string.size_graph) + "</td>";
					}

					for (int i = 0; i < testAnswers.size(); i++) {
						int answer = testAnswers.get(i);
						if (answer < 0) {
							answer = 0;
						}
						testRow += "<td>" + answer + context.getString(R.string.size_graph) + "</td>";
					}

					String tableStart = "<TABLE border='1' summary='table'> <CAPTION><EM>" +
							"Results User, " + dateStamp + "</EM></CAPTION>";

					// The header always lists sessions 1 to 20, however many cells the data rows
					// get.
					String sessions = tableStart +
							"<tr> <th>Sessions</th>" + "<td>1</td><td>2</td><td>3</td><td>4</td>" +
							"<td>5</td><td>6</td><td>7</td><td>8</td><td>9</td><td>10</td>" +
							"<td>11</td><td>12</td><td>13</td><td>14</td><td>15</td>" + "<td>16</td><td>17</td>" +
							"<td>18</td><td>19</td><td>20</td></tr>";

					sessions += movieInfoRow + "</tr>";
					sessions += columnInfoRow + "</tr>";
					sessions += testRow + "</tr>";
					sessions += "</TABLE>";

					Log.d("Esfer0", sessions);

					try {
						Log.d("Esfer0", "file " + file);
						// An existing file is never overwritten here, because this point is
						// reached only for a free name. getBytes() uses the platform default
						// charset. Only the file name is returned, not the path.
						try (FileOutputStream fOut = new FileOutputStream(file)) {
							fOut.write(sessions.getBytes());
							fOut.flush();
						}
						return fileStr;
					}
					catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns null when the Param folder can't be created, the XML file is absent or reading
	 * fails, so callers must handle null. The folder is created as a side effect.
	 */
	static Properties loadParams(Context context) {
		Properties properties = new Properties();

		try {
			// Объект, представляющий файл
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles/Param");

			// Если дериктория не существует, то создать.
			if (file.exists() || file.mkdirs()) {
				file = new File(file.getPath() + File.separator + "param_sxtrainer.xml");
			}
			else {
				Log.e("Esfer0", "Param not read");
				return null;
			}

			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);

				properties.loadFromXML(fis);  // Загрузить файл.
				return properties;
			}
			else {
				Log.e("Esfer0", "Param not read");
				return null;        // Выйти если файл не существует.
			}
		}
		catch (IOException e) {
			Log.e("Esfer0", "Param not read");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A failure toast is shown when the capture returns null or writing fails. When the Results
	 * folder can't be created, nothing is written and no message appears.
	 */
	public static void saveScreenshot(Context context, View viewTarget, View[] excludedViews) {
		/* Создаём Bitmap объект, представляющий изображение view */
		Bitmap screenImage = ResultStorage.captureView(viewTarget, excludedViews);

		/* Проверяем, что изображение создано */
		if (screenImage == null) {
			Toast.makeText(context, context.getString(R.string.image_not_saved_msg), Toast.LENGTH_SHORT).show();
		}
		else {
			/* Записываем созданное изображение в файл */
			final File file = ResultStorage.createImageFile();
			if (file != null) {
				try {
					try (OutputStream stream = new FileOutputStream(file)) {
						screenImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
						stream.flush();
					}

					Toast.makeText(context, context.getString(R.string.image_saved_msg), Toast.LENGTH_SHORT).show();
				}
				catch (IOException e) {
					e.printStackTrace();

					Toast.makeText(context, context.getString(R.string.image_not_saved_msg), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public static void deleteRecursive(File fileOrDirectory) {
		// A plain file passed in is left untouched; only directories are removed. Children go
		// first, because a directory must be empty before delete succeeds.
		if (fileOrDirectory.isDirectory()) {
			for (String child : fileOrDirectory.list()) {
				File file = new File(fileOrDirectory, child);
				if (file.isDirectory()) {
					deleteRecursive(file);
					file.delete();
				}
				else {
					file.delete();
				}
			}
			fileOrDirectory.delete();
		}
	}


	// Сохранение параметров.
	static boolean saveParams(Properties properties, Context context) {
		// Returns true only after storeToXML completes. Any exception, including a failed folder
		// or file creation, yields false. The whole file is replaced on each save.
		try {
			// Объект, представляющий файл
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SX-TrainerFiles/Param");

			// Если дериктория не существует, то создать.
			if (file.exists() || file.mkdirs()) {
				file = new File(file.getPath() + File.separator + "param_sxtrainer.xml");
			}
			else {
				return false;
			}

			if (!file.exists()) {
				if (!file.createNewFile()) {
					Log.e("Esfer0", "Не удалось создать файл !");
					return false;
				}
			}

			FileOutputStream fos = new FileOutputStream(file);

			properties.storeToXML(fos, "SXTRAINER params");
			// storeToXML leaves the stream open.
			fos.close();
			return true;

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
