/*
 * Downloads the files ManifestManager queues, handling intents one at a time on the IntentService
 * worker thread. Each file with a URL is copied to local storage, recorded in the FileInfo table
 * when bytes arrived, and counted toward a percentage posted as DownloadFinished. When
 * items_fr.json arrives at its manifest size, its categories_menu images are collected and fetched
 * in a second pass. The run ends by posting a sticky DownloadsCompleted.
 */
package com.fenrelia.digicaisse.manifest2;

import android.app.IntentService;
import android.content.Intent;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.JsonParser;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.FileInfo;
import com.fenrelia.digicaisse.network.Stream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.OrmLiteDao;
import org.json.JSONException;
import org.json.JSONObject;

@EService
public class ServiceDownload extends IntentService {
	@OrmLiteDao(helper = DBHelper.class) public RuntimeExceptionDao<FileInfo, String> fileInfoDao;
	/**
	 * This total is held on the service instance. It is reset at the start of each onHandleIntent.
	 */
	private long numBytesDownloaded;

	public ServiceDownload() {
		super("ServiceDownload");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Both extras come from ManifestManager.download. A missing numBytesToDownload becomes 0,
		// which makes every progress report 100.
		ArrayList<FileInfo> filesToDownload = intent.getParcelableArrayListExtra("filesToDownload");
		long numBytesToDownload = intent.getLongExtra("numBytesToDownload", 0);
		numBytesDownloaded = 0;

		// Utilisé pour télécharger les images des catégories de menus
		ArrayList<FileInfo> menuCategoriesImages = new ArrayList<>();

		// Récupérer l'hôte
		String host = getString(R.string.host);

		// Télécharger tous les fichiers nécessaires
		for (FileInfo file : filesToDownload) {
			// An entry without a URL is skipped completely and adds nothing to the progress.
			if (file.url != null) {
				// Obtenir les streams en entrée et en sortie, puis copier les données
				BufferedInputStream in = Stream.getUrlInputStream(file.url);
				BufferedOutputStream out = Stream.getFileOutputStream(this, file.directory, file.filename);

				if (in != null && out != null) {
					long numBytesCopied = Stream.copy(in, out);

					// Zero copied bytes counts as a failed transfer: no row is written and any
					// partial file is deleted, so the next diff sees the file as missing.
					if (numBytesCopied > 0) {
						// Ajouter le fichier dans la base de données
						fileInfoDao.createOrUpdate(file);

						// A size mismatch keeps the row but is only logged. It also skips the menu
						// image scan for items_fr.json.
						if (numBytesCopied != file.filesize) {
							Log.msg("La taille du fichier '", file.filename, "' ne correspond pas à la taille dans le manifest");
							Log.msg("Taille du fichier: ", numBytesCopied, ", taille dans manifest:", file.filesize);
						} else if (file.filename.equals("items_fr.json")) {
							// Ajouter les fichiers du menu à télécharger dans la liste
							JSONObject itemsAsJSON = JsonParser.parse(this, "json/items_fr.json");

							// Each category with an image becomes an entry in
							// images/menu-categories/ with size 1 and timestamp 1, the same
							// timestamp diff gives leftover images. The host comes from the string
							// resource, not from the preference.
							if (!itemsAsJSON.isNull("categories_menu")) {
								try {
									JSONObject categoriesMenu = itemsAsJSON.getJSONObject("categories_menu");

									if (categoriesMenu.length() > 0) {
										Iterator<String> ids = categoriesMenu.keys();
										while (ids.hasNext()) {
											String id = ids.next();
											JSONObject categoryMenu = categoriesMenu.getJSONObject(id);

											if (!categoryMenu.isNull("image")) {
												String image = categoryMenu.getString("image");

												// Uses the same check as
												// ManifestManager.isPlainName, so an image name
												// cannot point outside images/menu-categories/.
												if (isPlainName(image)) {
													FileInfo fileInfo = new FileInfo(image, "images/menu-categories/", "images/menu-categories/" + image, 1, 1L);
													fileInfo.url = host + "/uploads/images/menu-categories/" + image;
													menuCategoriesImages.add(fileInfo);
												} else {
													Log.msg("Nom d'image invalide: ", image);
												}
											}
										}
									}
								} catch (JSONException e) {
									// A malformed category stops the scan of the categories after
									// it, but images already collected are still fetched.
									e.printStackTrace();
								}
							}
						}
					} else {
						// L'exécution s'est arrêté prématurément
						// Supprimer le fichier
						Log.msg("Erreur réseau lors du téléchargement du fichier:", file.filename);

						File fileHandle = Utils.getFileHandle(this, file.path);
						if (fileHandle.exists()) fileHandle.delete();
					}
				} else {
					// Fermer les streams ouverts
					if (in != null) {
						// Only one of the two streams may have opened; any open one is closed
						// before the file is logged as unreachable.
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					Log.msg("Le fichier '", file.filename, "' n'a pas pu être récupéré");
				}

				// Envoyer l'avancement du téléchargement
				numBytesDownloaded += file.filesize;
				// Sizes are counted whether or not the copy worked, so the bar still reaches 100.
				// For example, sizes 100, 200 and 700 report 10, 30 and 100.
				int progress = numBytesToDownload > 0 ? (int)(numBytesDownloaded * 100 / numBytesToDownload) : 100;
				Bus.post(new Events.DownloadFinished(progress));
			}
		}

		// Télécharger toutes les images des catégories de menu
		for (FileInfo file : menuCategoriesImages) {
			// This second pass posts no progress and checks no size, because these entries carry
			// size 1.
			BufferedInputStream in = Stream.getUrlInputStream(file.url);
			BufferedOutputStream out = Stream.getFileOutputStream(this, file.directory, file.filename);

			Log.msg("menucategory file:", file.directory, file.filename);

			if (in != null && out != null) {
				long numBytesCopied = Stream.copy(in, out);

				if (numBytesCopied > 0) {
					// Ajouter le fichier dans la base de données
					fileInfoDao.createOrUpdate(file);
				} else {
					// L'exécution s'est arrêté prématurément
					// Supprimer le fichier
					Log.msg("Erreur réseau lors du téléchargement du fichier:", file.filename);

					File fileHandle = Utils.getFileHandle(this, file.path);
					if (fileHandle.exists()) fileHandle.delete();
				}
			} else {
				// Fermer les streams ouverts
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				Log.msg("Le fichier '", file.filename, "' n'a pas pu être récupéré");
			}
		}

		// Posted as sticky so a listener that registers later still receives it; ManifestManager
		// removes it once handled.
		Bus.postSticky(new Events.DownloadsCompleted());
	}

	private static boolean isPlainName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}
}
