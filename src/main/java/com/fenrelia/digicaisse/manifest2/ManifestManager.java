/*
 * Keeps the app's local files in step with a server manifest. sync reads the host and app id from
 * preferences and then queues two requests. The first fetches the manifest; its callback compares
 * it with the FileInfo rows, deletes files that are no longer listed and hands the rest to
 * ServiceDownload. The second fetches item availability, which is saved as json/notavailable.json.
 * Two volatile flags form a handshake, so whichever of the availability save and the
 * DownloadsCompleted event comes second posts SyncCompleted.
 */
package com.fenrelia.digicaisse.manifest2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Data;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.ImageCache;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.Printer;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.adapters.AdapterItems;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.FileInfo;
import com.fenrelia.digicaisse.network.NetworkHelper;
import com.fenrelia.digicaisse.network.Stream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.RootContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class ManifestManager {
	@RootContext public Activity activity;
	@OrmLiteDao(helper = DBHelper.class) public Dao<FileInfo, String> fileInfoDao;

	/**
	 * Set when DownloadsCompleted arrives before the availability file is saved, so that
	 * saveItemsAvailability knows it is the last step.
	 */
	private volatile boolean allFilesDownloaded;
	/**
	 * Set when the availability file is saved before downloads finish, so that onEvent knows it is
	 * the last step.
	 */
	private volatile boolean itemsAvailabilityDownloaded;
	/**
	 * Set by saveManifestAndSync and read by diff, so diff depends on a manifest having arrived.
	 */
	private JSONObject manifest;
	private String host;
	private int appId;
	/**
	 * Indexes inside one manifest file entry, which has the form [name, size, timestamp].
	 */
	private static final int FILENAME = 0, FILESIZE = 1, TIMESTAMP = 2;

	public void register() {
		Bus.registerSticky(this);
	}

	public void unregister() {
		Bus.unregister(this);
	}

	public void sync(NetworkHelper networkHelper) {
		// The network helper holds its activity weakly. If the activity has been collected, the
		// sync is skipped without registering or resetting the flags.
		Context c = networkHelper.wrActivity.get();
		if (c == null) return;

		// Récupérer l'hôte de la préférence
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		// The host falls back to the string resource. appId falls back to -1 when it was never
		// stored, and that value still goes into both URLs.
		host = preferences.getString("host", c.getString(R.string.host));

		// Récupérer l'identifiant de l'application
		appId = preferences.getInt("appId", -1);

		// Registration happens before the requests go out, so this run's DownloadsCompleted is
		// received.
		register();

		// Both flags start false on every sync, so state left over from an earlier run cannot end
		// this one.
		allFilesDownloaded = false;
		itemsAvailabilityDownloaded = false;

		// Demander le manifest
		String manifestUrl = host + "/uploads/" + appId + "/manifest.json";
		networkHelper.addNetworkRequest("GET", manifestUrl, null, saveManifestAndSync);

		// Demander la disponibilité des produits
		String itemsAvailabilityUrl = activity.getString(R.string.url_get_items_availability, host);
		// The body is built by hand; for example, app id 12 gives {"idApp":12}.
		String appIdString = "{\"idApp\":" + appId + "}";
		networkHelper.addNetworkRequest("POST", itemsAvailabilityUrl, appIdString, 500, saveItemsAvailability);
	}

	/**
	 * Stores the manifest for diff, then computes the downloads and deletions and runs the
	 * deletions first. If nothing needs fetching, it posts DownloadsCompleted itself so the
	 * handshake still finishes.
	 */
	private final NetworkHelper.Callback saveManifestAndSync = new NetworkHelper.Callback() {
		@Override
		public boolean onSuccess(JSONObject data) {
			manifest = data;

			// Préparer la liste des fichiers à télécharger
			ArrayList<FileInfo> filesToDownload = new ArrayList<>();

			// Préparer la liste des fichiers à supprimer
			List<String> filesToDelete = new ArrayList<>();

			// Comparer les données du manifest avec celles de la base de données
			diff(filesToDownload, filesToDelete);

			// Enlever tous les fichiers hors des dossiers images et json
			clean(filesToDownload);

			// Supprimer les fichiers non nécessaires
			if (!filesToDelete.isEmpty()) {
				removeFiles(filesToDelete);
			}

			// Télécharger les fichiers requis
			if (filesToDownload.size() > 0) {
				download(filesToDownload);
			} else {
				Bus.postSticky(new Events.DownloadsCompleted());
			}

			return true;
		}
	};

	private final NetworkHelper.Callback saveItemsAvailability = new NetworkHelper.Callback() {
		@Override
		public boolean onSuccess(JSONObject data) {
			BufferedOutputStream out = Stream.getFileOutputStream(activity, "json", "notavailable.json");
			Stream.write(out, data.toString());

			// If downloads already finished, this save is the second half of the handshake and
			// ends the sync. Otherwise the flag lets onEvent end it later.
			if (allFilesDownloaded) {
				Bus.post(new Events.SyncCompleted());
			} else {
				itemsAvailabilityDownloaded = true;
			}

			return true;
		}
	};

	public void onEvent(Events.DownloadsCompleted event) {
		// The event arrives as sticky, so it is removed first. Left in place, it would be
		// delivered again to the next sticky registration and could end a later sync early.
		Bus.removeSticky(event);

		if (itemsAvailabilityDownloaded) {
			Bus.post(new Events.SyncCompleted());
		} else {
			allFilesDownloaded = true;
		}
	}

	/**
	 * Builds a path-to-timestamp map from every FileInfo row and lets findFilesToDownload remove
	 * each path the manifest still lists. Whatever remains is treated as obsolete. On
	 * SQLException, both lists keep only what was added so far and the error is just logged.
	 */
	public void diff(List<FileInfo> filesToDownload, List<String> filesToDelete) {
		try {
			List<FileInfo> fileInfos = fileInfoDao.queryForAll();

			Map<String, Long> localFiles = new HashMap<>();

			for (FileInfo fileInfo : fileInfos) {
				localFiles.put(fileInfo.path, fileInfo.timestamp);
			}

			findFilesToDownload(manifest, "", localFiles, filesToDownload);

			// Les images des catégories de menu restantes sont téléchargées à nouveau plutôt que supprimées
			Iterator<String> iterator = localFiles.keySet().iterator();

			while (iterator.hasNext()) {
				String path = iterator.next();
				// Menu category image names come from items_fr.json in ServiceDownload, not from
				// this walk. So a leftover one is queued again and dropped from the map instead of
				// being deleted. The contains test matches anywhere in the path.
				if (path.contains("menu-categories")) {
					String image = path.replace("images/menu-categories/", "");
					File file = Utils.getFileHandle(activity, path);
					// Timestamp 1 and the current local length become the size. File.length gives
					// 0 when the file is missing.
					FileInfo fileInfo = new FileInfo(image, "images/menu-categories/", "images/menu-categories/" + image, (int) file.length(), 1L);
					fileInfo.url = host + "/uploads/images/menu-categories/" + image;
					filesToDownload.add(fileInfo);
					iterator.remove();
				}
			}

			// Tous les fichiers restant doivent être supprimés
			filesToDelete.addAll(localFiles.keySet());
		} catch (SQLException e) {
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Walks the manifest tree, where each object key is a directory and each array holds file
	 * entries. For example, {"images":{"logo":["a.png",1200,1500]}} gives path images/logo/a.png
	 * with size 1200 and timestamp 1500. A file is queued when its manifest timestamp is newer
	 * than the local one, or when it has no local row (the local value is then -1).
	 */
	public void findFilesToDownload(JSONObject manifest, String parentDirectory, Map<String, Long> localFiles, List<FileInfo> filesToDownload) {
		Iterator<String> iterator = manifest.keys();

		while (iterator.hasNext()) {
			String name = iterator.next();
			// Keys that are empty, are dot segments or contain slashes are skipped, so a built
			// path cannot step out of its parent directory.
			if (!isPlainName(name)) {
				Log.msg("Nom de dossier invalide dans le manifest: ", name);
				continue;
			}
			try {
				Object property = manifest.get(name);

				// Récursion au niveau suivant
				if (property instanceof JSONObject) {
					String newParentDirectory = parentDirectory + name + "/";
					findFilesToDownload((JSONObject)property, newParentDirectory, localFiles, filesToDownload);
				} else if (property instanceof JSONArray) {
					JSONArray temp, files;
					temp = (JSONArray)property;

					// A single entry is written as a flat array; wrapping it lets both shapes
					// share one loop. An empty array makes get(0) throw, and the catch below logs
					// the key and skips it.
					if (temp.get(0) instanceof String) {
						files = new JSONArray();
						files.put(temp);
					} else {
						files = temp;
					}

					for (int i = 0; i < files.length(); i++) {
						JSONArray fileData = files.getJSONArray(i);

						String filename = fileData.getString(FILENAME);
						if (!isPlainName(filename)) {
							Log.msg("Nom de fichier invalide dans le manifest: ", filename);
							continue;
						}

						// Formater le chemin du dossier
						String directory = parentDirectory + name + "/";
						String path = directory + filename;

						int filesize = fileData.getInt(FILESIZE);
						long newUpdatedTime = fileData.getInt(TIMESTAMP);
						long lastUpdatedTime = -1;

						if (localFiles.containsKey(path)) {
							// Removing the path marks it as still listed even when no download is
							// needed, which is how diff finds leftovers.
							lastUpdatedTime = localFiles.remove(path);
						}

						// Equal timestamps mean the local copy is current, so nothing is queued.
						if (newUpdatedTime > lastUpdatedTime) {
							FileInfo fileInfo = new FileInfo(filename, directory, path, filesize, newUpdatedTime);
							filesToDownload.add(fileInfo);
						}
					}
				}
			} catch (JSONException e) {
				// A malformed property skips only its own key; the remaining keys are still
				// walked.
				Log.msg("Exception lors de la récupération d'une propriété JSON: ", name);
			}
		}
	}

	/**
	 * Deletes each file on disk, then deletes the database rows for the paths still in the list. A
	 * path whose delete fails is dropped from the caller's list first, so its row stays and it
	 * comes back as a leftover on the next diff.
	 */
	public void removeFiles(List<String> filesToDelete) {
		// Vérifier si le fichier existe, puis le supprimer, enlever si non supprimé
		// Toute sortie sur le stream doit avoir été fermé avant
		Iterator<String> iterator = filesToDelete.iterator();
		while (iterator.hasNext()) {
			String path = iterator.next();
			File file = Utils.getFileHandle(activity, path);
			if (!file.delete()) {
				iterator.remove();

				Log.msg("Le fichier ", file.getAbsolutePath(), " n'a pas été supprime");
			}
		}

		// Supprimer les éléments de la base de données
		try {
			fileInfoDao.deleteIds(filesToDelete);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Removes everything sync produced: the FileInfo table, the images and json directories, and
	 * the in-memory item data, printer logo and image cache. If clearing the table throws, none of
	 * the later steps run.
	 */
	public void deleteApplicationData() {
		try {
			// Supprimer tous les fichiers existants
			TableUtils.clearTable(fileInfoDao.getConnectionSource(), FileInfo.class);

			File imagesDir = Utils.getFileHandle(activity, "images");
			Utils.deleteFileRecursive(imagesDir);

			File jsonDir = Utils.getFileHandle(activity, "json");
			Utils.deleteFileRecursive(jsonDir);

			// Nettoyer les données
			Data.clear();
			AdapterItems.clearData();
			Printer.logoBitmap = null;
			ImageCache.get(activity).clear();
		} catch (SQLException e) {
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Rejects null, empty, "." and "..", and any name that contains a forward slash or a
	 * backslash.
	 */
	private static boolean isPlainName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * File.length returns 0 for a missing file, so this is true only when all three files exist
	 * and are non-empty.
	 */
	public boolean hasCriticalFiles() {
		File infosJSON = Utils.getFileHandle(activity, "json/infos.json");
		File itemsJSON = Utils.getFileHandle(activity, "json/items_fr.json");
		File notavailableJSON = Utils.getFileHandle(activity, "json/notavailable.json");

		return infosJSON.length() > 0 && itemsJSON.length() > 0 && notavailableJSON.length() > 0;
	}

	/**
	 * Fonction qui sort tous les items qui ne sont pas dans les dossiers images ou json
	 * @param filesToDownload La liste des fichiers à sortir
	 */
	private void clean(ArrayList<FileInfo> filesToDownload) {
		// Works on the first path segment; for example, json/items_fr.json gives json and is kept,
		// while fonts/a.ttf would be removed. The list is changed in place.
		Iterator<FileInfo> iterator = filesToDownload.iterator();
		while (iterator.hasNext()) {
			FileInfo fileInfo = iterator.next();

			String type = Uri.parse(fileInfo.path).getPathSegments().get(0);

			if (!type.equals("images") && !type.equals("json")) {
				iterator.remove();
			}
		}
	}

	/**
	 * Sets each file's URL from its top directory and sums the sizes for the service's progress.
	 * Images keep their full path, as in host/uploads/images/logo/a.png. JSON files come from the
	 * app's own folder, as in host/uploads/12/json/items_fr.json for app 12.
	 */
	private void download(ArrayList<FileInfo> filesToDownload) {
		long numBytesToDownload = 0;
		for (FileInfo fileInfo : filesToDownload) {
			StringBuilder url = new StringBuilder(host);
			url.append("/uploads/");

			String type = Uri.parse(fileInfo.path).getPathSegments().get(0);

			switch (type) {
				case "images":
					url.append(fileInfo.path);
					break;

				case "json":
					url.append(appId).append("/json/");
					url.append(fileInfo.filename);
					break;
			}

			fileInfo.url = url.toString();

			numBytesToDownload += fileInfo.filesize;
		}

		// The list travels as a parcelable extra. The service's closing DownloadsCompleted then
		// reaches onEvent.
		ServiceDownload_.intent(activity).extra("filesToDownload", filesToDownload).extra("numBytesToDownload", numBytesToDownload).start();
	}
}
