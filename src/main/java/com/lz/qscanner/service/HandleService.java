/*
 * Runs background synchronization between the local file database and the scanner server, choosing
 * a job from the integer "type" extra of each start intent. Jobs for types 1 to 4 go onto one
 * single-thread executor, so they run one at a time in the order they were submitted, while type 5
 * runs on its own thread. Type 1 creates server copies of pending rows. Type 3 pushes unsynced
 * rows and then falls into the type 2 folder merge, and type 4 deletes removed rows on the server
 * in batches before deleting them locally. The merge matches server and local rows by serverId,
 * inserts server-only rows, pushes local edits, pulls server edits and turns edits on both sides
 * into a conflict copy, then broadcasts ACTION_CONBINE_OVER when anything changed.
 */
package com.lz.qscanner.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageDownloader;
import com.obvetro.util.Logger;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.ui.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Work arrives only through startService intents, because onBind returns null.
 */
public class HandleService extends Service {
	/**
	 * Created in onCreate and cleared in onDestroy. With a single worker, the push task queued by
	 * a type 3 command always finishes before that command's merge task starts.
	 */
	private ExecutorService executor;
    /**
     * Broadcast by the folder merge when it inserted, pushed or refreshed anything. It carries the
     * merged parentId as an int extra, so receivers can tell which folder changed.
     */
    public static final String  ACTION_CONBINE_OVER = HandleService.class.getName()+".ACTION_CONBINE_OVER";

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Read once per command. It gates types 1 and 3 and the upload of a conflict copy, but
            // the type 2 merge itself still runs when it is off.
            final boolean isAutoSyn = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");
            // A missing extra gives -1, which matches no case and does nothing, like any other
            // value outside 1 to 5.
            int type = intent.getIntExtra("type", -1);
            switch (type) {
                case 1: {
                    if (isAutoSyn) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The DAO is opened and closed around the query alone, so no
                                // database connection stays open during the network calls that
                                // follow.
                                FileDao dbDao = new FileDao(MyApplication.getInstance());
                                dbDao.open();
                                List<ScanProcess> list = dbDao.listPendingUpload();
                                dbDao.close();
                                Logger.logError(Logger.uploadTag, "TYPE_QUERY_NO_UPLOAD" + (list != null ? list.size() + "" : "null"));
                                if (list != null && list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        ScanProcess scanProcess = list.get(i);
                                        // Marks each item as operation type 0 before syncFile;
                                        // type 3 sets the same field to 3.
                                        scanProcess.operationType = 0;
                                        try {
                                            FileDao dao = new FileDao(MyApplication.getInstance());
                                            dao.open();
                                            // Re-reads the row by processId because the pending
                                            // list may be stale. A serverId written after the
                                            // query means the server copy already exists, so the
                                            // row is skipped.
                                            ScanProcess process = dao.getFileById(scanProcess.processId);
                                            dao.close();
                                            if (process.serverId != -1) {
                                                //已在服务器上，不用再次创建了
                                                continue;
                                            }
                                            Logger.logError(Logger.uploadTag, "before createFile");

                                            ScannerApiClient.getInstance().syncFile(scanProcess);
                                        } catch (ScanException e1) {
                                            e1.printStackTrace();
                                            Logger.logErrorWithThrowable(Logger.uploadTag, "createFile error", e1);
                                        }
                                    }

                                }

                            }
                        });
                    }
                    break;
                }
                case 3:
                    // Only with auto-sync on, every unsynced row is pushed before the merge below.
                    // With no break, that merge runs whatever the preference.
                    if (isAutoSyn) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                FileDao dbDao = new FileDao(MyApplication.getInstance());
                                dbDao.open();
                                List<ScanProcess> list = dbDao.listUnsynced();
                                dbDao.close();
                                Logger.logError(Logger.uploadTag, "TYPE_OPERATION" + (list != null ? list.size() +"" : "null"));
                                if(list != null && list.size() > 0){
                                    for (int i = 0; i < list.size(); i++) {
                                        ScanProcess scanProcess = list.get(i);
                                        scanProcess.operationType = 3;
                                        try {
                                            // Each row first has its cloud file removed, then its
                                            // file URL and size are sent. A ScanException on one
                                            // row is printed and the remaining rows still run.
                                            ScannerApiClient.getInstance().deleteCloudFile(scanProcess);
                                            ScannerApiClient.getInstance().updateFileInfo(scanProcess.processId, scanProcess.serverId, null, null
                                                    , scanProcess.fileUrl, scanProcess.fileSize);
                                        } catch (ScanException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            }
                        });
                    }
                    //不break，接着同步当前目录
                case 2: {
                    // A missing extra defaults to 0. The value is captured as final so the worker
                    // task can read it after onStartCommand returns.
                    final int parentId = intent.getIntExtra("parentId", 0);
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A failed server query throws ScanException, which ends the whole
                                // task at the outer catch before any local change or broadcast.
                                List<ScanProcess> serverDatas = null;
                                //强制先查询服务器数据
                                serverDatas = ScannerApiClient.getInstance().listFiles(String.valueOf(parentId));
                                FileDao dao = new FileDao(MyApplication.getInstance());
                                dao.open();
                                // Both local lists are read before any insert below, so rows added
                                // from the server in this pass are not compared again in the loop
                                // over localDatas.
                                List<ScanProcess> localDatas = dao.listChildren(parentId);
                                List<ScanProcess> localDelDatas = dao.listDeletedFiles();
                                dao.close();
                                // Set when this pass changes anything; it decides whether the
                                // broadcast is sent at the end.
                                boolean isFind = false;
                                Logger.logError(Logger.uploadTag, parentId+ ",TYPE_OPEN_DIR, serverDatas:" + serverDatas.size() + ",localDatas:" + (localDatas != null ? localDatas.size() : "null")
                                        +",localDelDatas:" + (localDelDatas != null ? localDelDatas.size() : "null"));
                                // Fast path: the server has items, this folder has no local
                                // children, and no locally deleted rows exist anywhere. In that
                                // case everything is bulk-inserted without checking each item.
                                if (serverDatas.size() > 0 && (localDatas == null || localDatas.size() <= 0) && (localDelDatas == null || localDelDatas.size() <= 0)) {
                                    boolean isims = insertServers(serverDatas);
                                    if (!isFind) {
                                        isFind = isims;
                                    }
                                } else {
                                    // Otherwise each server item is indexed by serverId and
                                    // inserted only if no local row has that serverId yet. For
                                    // example, server items 7 and 9 with a local row for 7 insert
                                    // only 9.
                                    HashMap<Long, ScanProcess> serverMaps = new HashMap<Long, ScanProcess>();
                                    if (serverDatas.size() > 0) {
                                        for (int k = 0; k < serverDatas.size(); k++) {
                                            ScanProcess serverProcess = serverDatas.get(k);
                                            serverMaps.put(serverProcess.serverId, serverProcess);
                                            boolean isis = insertServerItem(serverProcess);
                                            if (!isFind) {
                                                isFind = isis;
                                            }
                                        }
                                    }
                                    if (localDatas != null) {
                                        for (int i = 0; i < localDatas.size(); i++) {
                                            ScanProcess task = localDatas.get(i);//本地
                                            // Local rows are matched to server items by serverId
                                            // alone.
                                            ScanProcess serverTask = serverMaps.get(task.serverId);
                                            // The local row has a serverId, is missing from this
                                            // server folder and has pushed 0, so its parentId is
                                            // sent to the server with no name or file change.
                                            if (serverTask == null && task.serverId != -1 && task.pushed == 0) {
                                                ScannerApiClient.getInstance().updateFileInfo(task.processId, task.serverId, task.parentId, null, null, -1L);
                                                if (!isFind) {
                                                    isFind = true;
                                                }
                                            }
                                            if (serverTask != null) {
                                                //存在的情况下互相更新
                                                if (task.pushed == 1) {
                                                   // Pushed rows only pull. With a local
                                                   // serverLastUpdateTime of 1500, a server time of
                                                   // 1500 or less skips the item, and 2000 refreshes it
                                                   // from the server.
                                                   if (serverTask.serverLastUpdateTime <= task.serverLastUpdateTime) {
                                                       continue;
                                                   }
                                                   Logger.logError(Logger.uploadTag, "server:" + serverTask+",local:"+task);
                                                   // Stays true for folders and for files whose URL
                                                   // already matches, so those rows always take the
                                                   // server time.
                                                   boolean downloadOk = true;
                                                   String downloadedOrigin = null;
                                                   if(task.directory == 0){//文件
                                                       //决定是否下载覆盖本地数据
                                                       String serverUrl = serverTask.fileUrl;
                                                       String fileUrl = task.fileUrl;
                                                       // Equal, non-empty URLs mean the local image is
                                                       // already the server's, so nothing is downloaded.
                                                       if (!TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(fileUrl) && serverUrl.equals(fileUrl)) {

                                                       } else {
                                                           String path = task.handlePath;
                                                           if(TextUtils.isEmpty(path)){
                                                               // With no handlePath, the download goes to a new
                                                               // timestamped file under .origin, the row's new
                                                               // originPath.
                                                               path = new File(FileUtil.getExternalFilesSubDir(".origin"),
                                                                       System.currentTimeMillis() + ".jpg").getAbsolutePath();
                                                               downloadedOrigin = path;
                                                           }
                                                           // The download reports through a callback. A
                                                           // one-count latch and a one-slot array let this
                                                           // worker thread wait for it and read the outcome.
                                                           final CountDownLatch latch = new CountDownLatch(1);
                                                           final boolean[] success = new boolean[1];
                                                           // Writes over handlePath when the row has one,
                                                           // otherwise into the new .origin file chosen above.
                                                           ImageDownloader.getInstance().downloadFile(path, serverTask.fileUrl, new ImageDownloader.DownloadCallback() {

                                                               @Override
                                                               public void onSuccess(String results) {
                                                                   success[0] = true;
                                                                   latch.countDown();
                                                               }

                                                               @Override
                                                               public void onProgress(long total, long current) {

                                                               }

                                                               @Override
                                                               public void onFailure(String errorMsg) {
                                                                   latch.countDown();
                                                               }
                                                           });
                                                           try {
                                                               // After a failure or timeout the row below still
                                                               // gets the server's name, but not its time.
                                                               downloadOk = latch.await(10L, TimeUnit.SECONDS) && success[0];
                                                           } catch (InterruptedException e) {
                                                               downloadOk = false;
                                                               e.printStackTrace();
                                                           }
                                                       }
                                                   }//end if dir
                                                   // Pull result: the server name is copied only when
                                                   // it differs, and updateTime always becomes the
                                                   // current time.
                                                   FileDao dbDao = new FileDao(HandleService.this);
                                                   dbDao.open();

                                                   String name = serverTask.name;
                                                   ContentValues values = new ContentValues();
                                                   if (!name.equals(task.name)) {
                                                       values.put("name", name);
                                                   }
                                                   long updateTime = System.currentTimeMillis();
                                                   values.put("updateTime", updateTime);
                                                   // Copies the server time after a good download, so the
                                                   // next pass finds equal times and skips this item.
                                                   long serverLastUpdateTime = serverTask.serverLastUpdateTime;
                                                   if (downloadOk) {
                                                       values.put("serverLastUpdateTime", serverLastUpdateTime);
                                                       if (downloadedOrigin != null) {
                                                           values.put("originPath", downloadedOrigin);
                                                       }
                                                   }
                                                   // All changes go into one update keyed by processId.
                                                   dbDao.updateById(values, task.processId);
                                                   dbDao.close();
                                                } else {
                                                    Logger.logError(Logger.uploadTag, serverTask.toString());
                                                    Logger.logError(Logger.uploadTag, task.toString());
                                                    // Equal server times lead to a push of local edits.
                                                    // Different times mean both sides changed, which
                                                    // leads to the conflict copy below.
                                                    if (serverTask.serverLastUpdateTime == task.serverLastUpdateTime) {
                                                        //相等时说明当前手机修改了文件(服务器没有修改，更新文件即可)
                                                        if (serverTask.serverLastUpdateTime >= task.updateTime) {
                                                            // Skipped when there is no local edit after the last
                                                            // server time. With serverLastUpdateTime 1500, a
                                                            // local updateTime of 1500 or less skips the item,
                                                            // while 1800 pushes it.
                                                            continue;
                                                        }
                                                        String fileUrl = task.fileUrl;
                                                        // Folders start with isFileSame true, so their file
                                                        // fields are never sent.
                                                        boolean isFileSame = true;
                                                        // Name and parent start as different, so an empty
                                                        // name or parentId on either side counts as changed
                                                        // and is sent.
                                                        boolean isNameSame = false;
                                                        boolean isParentSame = false;
                                                        if (task.directory == 0) {
                                                            isFileSame = !TextUtils.isEmpty(serverTask.fileUrl) && !TextUtils.isEmpty(fileUrl)
                                                                    && serverTask.fileUrl.equals(fileUrl);
                                                        }
                                                        if (!TextUtils.isEmpty(serverTask.name) && !TextUtils.isEmpty(task.name)) {
                                                            isNameSame = serverTask.name.equals(task.name);
                                                        }
                                                        if (!TextUtils.isEmpty(serverTask.parentId) && !TextUtils.isEmpty(task.parentId)) {
                                                            isParentSame = serverTask.parentId.equals(task.parentId);
                                                        }

                                                        // For a local row with no file URL and auto-sync on,
                                                        // the cloud file is removed and isFileSame keeps its
                                                        // computed value. With auto-sync off, the file
                                                        // fields are left out of the update.
                                                        if (TextUtils.isEmpty(fileUrl)) {
                                                            if (AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN")) {
                                                                ScannerApiClient.getInstance().deleteCloudFile(task);
                                                            } else {
                                                                isFileSame = true;
                                                            }
                                                        }
                                                        // Unchanged fields pass as null, and the size as -1.
                                                        // A rename alone sends (processId, serverId, null,
                                                        // name, null, -1).
                                                        ScannerApiClient.getInstance().updateFileInfo(task.processId, task.serverId, isParentSame ? null : task.parentId,
                                                                isNameSame ? null : task.name, isFileSame ? null : task.fileUrl, isFileSame ? -1 : task.fileSize);
                                                    } else {
                                                        //服务器也修改了，本地版本另存为新的文件
                                                        boolean autoSyn = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");
                                                        Logger.logError(Logger.uploadTag, "server:" + serverTask+",local:"+task);
                                                        // Set only when the row has no handlePath and the
                                                        // download into the new .origin file succeeds.
                                                        String downloadedOrigin = null;
                                                        if(task.directory == 0){//文件
                                                            //决定是否下载覆盖本地数据
                                                            String serverUrl = serverTask.fileUrl;
                                                            String fileUrl = task.fileUrl;
                                                            if (!TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(fileUrl) && serverUrl.equals(fileUrl)) {

                                                            } else {
                                                                String path = task.handlePath;
                                                                if(TextUtils.isEmpty(path)){
                                                                    path = new File(FileUtil.getExternalFilesSubDir(".origin"),
                                                                            System.currentTimeMillis() + ".jpg").getAbsolutePath();
                                                                }
                                                                final CountDownLatch latch = new CountDownLatch(1);
                                                                final boolean[] success = new boolean[1];
                                                                ImageDownloader.getInstance().downloadFile(path, serverTask.fileUrl, new ImageDownloader.DownloadCallback() {

                                                                    @Override
                                                                    public void onSuccess(String results) {
                                                                        success[0] = true;
                                                                        latch.countDown();
                                                                    }

                                                                    @Override
                                                                    public void onProgress(long total, long current) {

                                                                    }

                                                                    @Override
                                                                    public void onFailure(String errorMsg) {
                                                                        latch.countDown();
                                                                    }
                                                                });
                                                                try {
                                                                    // Waits at most 10 seconds. On a timeout, a failure,
                                                                    // or when the row has a handlePath, originPath is
                                                                    // left as it was.
                                                                    if (latch.await(10L, TimeUnit.SECONDS) && success[0] && TextUtils.isEmpty(task.handlePath)) {
                                                                        downloadedOrigin = path;
                                                                    }
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }//end if dir
                                                        FileDao dbDao = new FileDao(HandleService.this);
                                                        dbDao.open();

                                                        String name = serverTask.name;
                                                        ContentValues values = new ContentValues();
                                                        if (!name.equals(task.name)) {
                                                            values.put("name", name);
                                                        }
                                                        long updateTime = System.currentTimeMillis();
                                                        values.put("updateTime", updateTime);
                                                        long serverLastUpdateTime = serverTask.serverLastUpdateTime;
                                                        // Unlike the pushed branch, the server time is
                                                        // stored here whether or not the download worked.
                                                        values.put("serverLastUpdateTime", serverLastUpdateTime);
                                                        if (downloadedOrigin != null) {
                                                            values.put("originPath", downloadedOrigin);
                                                        }
                                                        dbDao.updateById(values, task.processId);
                                                        dbDao.close();

                                                        //重新创建文件
                                                        task.name = (DeviceUtils.isChineseLocale() ? "\u51b2\u7a81-" : "Conflict-") + task.name;
                                                        // serverId -1 marks the copy as not yet on the
                                                        // server, which is the value the type 1 job checks
                                                        // before creating a server copy.
                                                        task.serverId = -1;
                                                        File f = new File(FileUtil.getExternalFilesSubDir(".origin"), System.currentTimeMillis() + ".jpg");
                                                        String absolutePath = f.getAbsolutePath();
                                                        // Copies the image from task.originPath, which was
                                                        // read before the update, so the copy keeps the
                                                        // local image even when the row's originPath now
                                                        // points to the download.
                                                        FileUtil.copyFile(task.originPath, absolutePath);
                                                        task.originPath = absolutePath;
                                                        FileDao dao1 = new FileDao(MyApplication.getInstance());
                                                        dao1.open();
                                                        dao1.insertFile(task);
                                                        dao1.close();
                                                        // Without auto-sync the conflict copy stays local
                                                        // only.
                                                        if (autoSyn) {
                                                            ScannerApiClient.getInstance().syncFile(task);
                                                        }
                                                    }
                                                }
                                                // Reached for every matched item not skipped by a
                                                // continue, so even a folder refresh or a
                                                // rename-only pull triggers the broadcast.
                                                if (!isFind) {
                                                    isFind = true;
                                                }
                                            }
                                        }
                                    }

                                }
                                // Sent from the worker thread, only when something changed; a
                                // ScanException thrown earlier skips it.
                                if (isFind) {
                                    Logger.logError(Logger.uploadTag, "sendBroadcast");
                                    Intent intent = new Intent(ACTION_CONBINE_OVER);
                                    intent.putExtra("parentId", parentId);
                                    sendBroadcast(intent);
                                }
                                Logger.logError(Logger.uploadTag, "over");
                            } catch (ScanException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 5: {
                    // A missing id gives -1, and then nothing is done.
                    final int itemId = intent.getIntExtra("id", -1);
                    if (itemId != -1) {
                        // Runs on a new thread rather than the executor, so it can overlap a
                        // running sync task. It sends the row's parentId and name with no file
                        // fields (null URL, size -1).
                        new Thread() {
                            public void run() {
                                try {
                                    FileDao dao = new FileDao(HandleService.this);
                                    dao.open();
                                    ScanProcess task = dao.getFileById(itemId);
                                    dao.close();
                                    if (task != null) {
                                    	ScannerApiClient.getInstance().updateFileInfo(task.processId, task.serverId, task.parentId, task.name,
                                    			null, -1);
                                    }
                                } catch (ScanException e1) {
                                    e1.printStackTrace();
                                }
                            };
                        }.start();

                    }
                    break;
                }
                case 4:
                	// Deletes on the server, in batches, every row marked as deleted locally, then
                	// removes those rows from the database.
                	executor.execute(new Runnable() {
                        @Override
                        public void run() {
							try {
								FileDao dbDao = new FileDao(MyApplication.getInstance());
								dbDao.open();
								List<ScanProcess> list = dbDao.listDeletedFiles();
			                    dbDao.close();
								if(list != null && list.size() > 0){
									ScannerApiClient clientHttpRequest = ScannerApiClient.getInstance();
									try {
										// Each pass takes the first min(50, remaining) rows, so
										// 120 rows go in batches of 50, 50 and 20.
										while(list.size() > 0){
					 						List<ScanProcess> dels = new ArrayList<ScanProcess>();
											String idString = "";
											int min = Math.min(50,list.size());
											for (int i = 0; i < min; i++) {
												ScanProcess task = list.get(i);
												// Rows never uploaded (serverId -1) join the batch
												// for local deletion but add no id to the request.
												if(task.serverId != -1){
													idString += (TextUtils.isEmpty(idString)?"" : ",") + task.serverId;
												}
												dels.add(task);
											}
											// A batch with no server ids skips the request and is
											// only deleted locally.
											if(!TextUtils.isEmpty(idString)){
												String deleteUrl = String.format("https://scanner.example/api/file-stores/deleteFile/%s",
														idString, "utf-8");
												Logger.logError(Logger.syncTag, deleteUrl);
												// Any exception from the request or its check ends
												// the loop before the local delete, so that batch
												// and all later ones stay in the database.
												String result = clientHttpRequest.sendRequest(deleteUrl, null, "utf-8", "PUT");
												Logger.logError(Logger.syncTag, deleteUrl+","+result);
												ScannerApiClient.checkResponse(result);
											}
											//更新数据库
											FileDao dao = new FileDao(MyApplication.getInstance());
											dao.open();
											// Local rows are deleted only after the server call
											// for their batch has passed its check.
											dao.deleteFiles(dels);
											dao.close();
											// Removing the batch from the list is what shrinks it
											// and ends the while loop.
											for (int j = 0; j < dels.size(); j++) {
												list.remove(dels.get(j));
											}
										}
									}catch (Exception e) {
										e.printStackTrace();
										// Every failure is rethrown as a ScanException, with
										// ScanExceptions kept as they are, and the outer catch
										// prints it.
										if(e instanceof ScanException){
											throw (ScanException)e;
										}
										throw new ScanException(ScannerApiClient.getErrorMessage(e, null));
									}
								}else{
			                        Logger.logError(Logger.uploadTag, "nothing delete");
			                    }
							} catch (ScanException e) {
								e.printStackTrace();
							}


                        }
                	});
                    break;
            }
        }
        // Returns the base Service's default start mode; the work itself is already queued or
        // running.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Bulk insert under the same lock as insertServerItem. Returns whether at least one row was
	 * inserted.
	 */
	private static boolean insertServers(List<ScanProcess> serverDatas) {
		synchronized (StringUtils.FORBID_RE_CREATE_ACTION) {
			Logger.logError(Logger.uploadTag, "servers:" + serverDatas.size());
			int index = new FileDao(MyApplication.getInstance()).insertFiles(serverDatas);
			Logger.logError(Logger.uploadTag, "servers:" + serverDatas.size() + ",count:" + index);
			return index > 0;
		}
	}
	/**
	 * Inserts one server item unless a local row already has its serverId. Returns true only when
	 * a row was added. The check and the insert share the lock, so two calls here cannot both
	 * insert the same serverId.
	 */
	private static boolean insertServerItem(ScanProcess scanProcess) {
		synchronized (StringUtils.FORBID_RE_CREATE_ACTION) {
			FileDao dao = new FileDao(MyApplication.getInstance());
			dao.open();
			ScanProcess task = dao.getFileByServerId(scanProcess.serverId);
			if (task != null) {
				dao.close();
				return false;
			}
			Logger.logError(Logger.uploadTag, "scanProcess:" + task + ",server:" + scanProcess.toString());
			// 插入
			scanProcess.createTime = System.currentTimeMillis();
			// Only a new .origin path is reserved; the image is not downloaded here.
			scanProcess.originPath = new File(FileUtil.getExternalFilesSubDir(".origin"),
					System.currentTimeMillis() + ".jpg").getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put("originPath", scanProcess.originPath);
			// createTime was just set, so createTime and displayOrder both get that current time.
			long times = System.currentTimeMillis();
			if (scanProcess.createTime > 0) {
				times = scanProcess.createTime;
			}
			values.put("createTime", times);
			values.put("displayOrder", times);
			values.put("name", scanProcess.name);
			values.put("parent_id", scanProcess.parentId);
			values.put("directory", scanProcess.directory);
			values.put("serverId", scanProcess.serverId);
			// Stored as pushed, with handleOver 1 and the server's update time, so the next merge
			// treats it as unchanged until the server time moves.
			values.put("pushed", 1);
			values.put("file_url", scanProcess.fileUrl);
			// 不需要处理
			values.put("handleOver", 1);
			values.put("serverLastUpdateTime", scanProcess.serverLastUpdateTime);
			dao.insertValues(values);
			Logger.logError(Logger.uploadTag, "server:" + scanProcess.toString());
			dao.close();
			return true;
		}

	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdown lets queued sync tasks finish but accepts no new ones; a running type 5
            // thread is not affected.
            executor.shutdown();
            executor = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work is requested only through startService.
        return null;
    }
}
