package com.lz.qscanner.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The Class ScanProcess defines basic scan infos.
 * </p>
 * 
 */
public final class ScanProcess implements Serializable {
	
	/** The ScanProcess id. */
	public int processId;
	
	/** The parent id. */
	public String parentId;
	
	/** The create time. */
	public long createTime;
	
	/** The update time. */
	public long updateTime;
	
	/** The server id. */
	public long serverId;
	
	/** The server last update time. */
	public long serverLastUpdateTime;
	
	/** The pushed status. */
	public int pushed;
	
	/** The uuid. */
	public String uuid;
	
	/** The Scan file name. */
	public String name;
	
	/** The directory of Scan. */
	public int directory;
	
	/** The page number of Scan. */
	public int pageNumber;
	
	/** The file name of Scan. */
	public String fileName;
	
	/** The extension of Scan saved file. */
	public String extension;
	
	/** The tag of Scan. */
	public String tag;
	
	/** The start name tag of Scan. */
	public String startTag;
	
	/** The end name tag of Scan. */
	public String endTag;
	
	/** The file size of Scan saved file. */
	public long fileSize;
	
	/** The file url of Scan saved file. */
	public String fileUrl;
	
	/** The ocr content of Scan. */
	public String ocrContent;
	
	/** The language of Scan. */
	public String language;

	/** The file path of Scan original file. */
	public String originPath;
	
	/** The file path of Scan handled file. */
	public String handlePath;
	
	/** The data path of Scan. */
	public String dataPath;
	
	/** The corner points of Scan. */
	public double[][] points;
	
	/** The file path of Scan thumbnail file. */
	public String thumbPath;
	
	/** The file path of Scan preview thumbnail file. */
	public String previewPath;
	
	/** The image type of Scan. */
	public String imageType;
	
	/** The last file url of Scan. */
	public String lastFileUrl;
	
	/** The file path of Scan crop file. */
	public String cropPath;
	
	/** The filter item of Scan data. */
	public FilterItem filter;
	
	/** adjust item list . */
	public List<AdjustItem> adjusts;	

	/** The file path of Scan signInfo file. */
	public String signFile;
	
	/** The file path of Scan signInfo list. */
	public List<SignInfo> signs;
	
	/** The position of Scan. */
	public double[] position;
	
	/** The crop ratio of Scan. */
	public float cropRatio;
	
	/** The rotate of Scan. */
	public float rotate;
	
	/** The operation type of Scan. */
	public int operationType;
	
	/** The Scan synced status. */
	public boolean synced;
	
	/** The Scan info select status. */
	public boolean selected;
	
	/** The Scan modified status. */
	public boolean modified;
	
	/** The last modified time of Scan. */
	public long lastModified;
	
	/** The pushed flag. */
	public boolean pushedFlag = false;
	
	/** The handle process json of Scan. */
	public String handleProcess;
	
	/** The wRatio. */
	public float wRatio = 0;
	
	/** The hRatio. */
	public float hRatio = 0;
	
	/** The handle scale. */
	public float handleScale;
	
	/** The token. */
	public String token;
	
	/** The card recognition text (content of the cardPath file). */
	public String note;
	
	/** The file path of Scan card text file (cardPath column). */
	public String groupName;
	
	/** The watermark status (waterMark column). */
	public boolean uploaded;
	
    /**
     * parentId is stored in its decimal string form.
     */
    public ScanProcess(final int parentId) {
    	this();
    	this.parentId = String.valueOf(parentId);
    }
    
	/**
	 * processId and serverId start at -1 rather than 0.
	 */
	public ScanProcess() {
		processId = -1;
		serverId = -1;
	}

	/**
	 * The path and scale are always updated. handleProcess is rebuilt only when skipHandleProcess
	 * is false and a size string can be read for the image.
	 */
	public void updateHandlePath(final String handlePath, boolean skipHandleProcess, float defHandleScale) {
		this.handlePath = handlePath;
		this.handleScale = defHandleScale;
		if (skipHandleProcess) {
			return;
		}
		
		try {
			final String handleProcess = ImageUtils.getImageSizeString(handlePath);
			if (!TextUtils.isEmpty(handleProcess)) {
				this.handleProcess = buildProcessJson();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string if building fails. points are written flat as [x0,y0,x1,y1,...], so
	 * 4 corners give 8 numbers. Compare pointsToJson, which writes {x,y} objects.
	 */
	private String buildProcessJson() {
		String targetHandleProcess = "";
		try {
			final JSONObject jsonItem = new JSONObject();
			// rect
			if (points != null && points.length == 4) {
				final JSONArray jsonPoint = new JSONArray();
				for (int i = 0; i < points.length; i++) {
					jsonPoint.put(points[i][0]);
					jsonPoint.put(points[i][1]);
				}
				jsonItem.put("point", jsonPoint);
			}
			
			// filter and adjust
			if (filter != null) {
				jsonItem.put("filter", filter.type);
			}
			if (adjusts != null) {
				final JSONArray array = AdjustItem.toJsonArray(adjusts);
				// An empty adjust array is left out rather than written as [].
				if (array != null && array.length() > 0) {
					jsonItem.put("adjust", array);
				}
			}
			
			// sign
			if (signs != null) {
				final JSONArray array = SignInfo.toJsonArray(signs);
				// SignInfo.toJsonArray returns null for a null or empty list, so "sign" is then
				// absent.
				if (array != null) {
					jsonItem.put("sign", array);
				}
			}
			
			// wRatio and hRatio
			jsonItem.put("wRatio", wRatio);
			jsonItem.put("hRatio", hRatio);
			
			// return json string
			if (jsonItem.has("point") || jsonItem.has("filter")
					|| jsonItem.has("adjust") || jsonItem.has("sign")
					|| jsonItem.has("wRatio") || jsonItem.has("hRatio")) {
				targetHandleProcess = jsonItem.toString();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return targetHandleProcess;
	}

	/**
	 * A process of 1000 or more characters is wrapped as {"1": <process>}; shorter ones are
	 * returned as they are. Returns null when handleProcess is null or not valid JSON.
	 */
	public String getCompressedProcess() {
		try {
			if (handleProcess.length() >= 1000) {
	    		final JSONObject json = new JSONObject();
	    		json.put("1", new JSONObject(handleProcess));
	    		return json.toString();
	    	} 
			return handleProcess;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true only when rebuilding from the current fields gives exactly the stored
	 * handleProcess string. An empty handlePath, or an unreadable size for it, gives false.
	 */
	public boolean isHandleProcessChanged() {
		if (TextUtils.isEmpty(handlePath) || TextUtils.isEmpty(ImageUtils.getImageSizeString(handlePath))) {
			return false;
		}
		
		final String targetHandleProcess = buildProcessJson();
		Logger.logError("scanner", name + ",targetHandleProcess:" + targetHandleProcess
				+ ",handleProcess:" + handleProcess);
		if (targetHandleProcess.equals(handleProcess)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Any one of these counts as processing: 4 corner points, an adjust not equal to 50, any sign,
	 * a filter type other than 0, or both ratios above 0.
	 */
	public boolean hasProcessing() {
		boolean hasProcessing = false;
		boolean hasPoints = false; 
        double[][] points = getPoints();
        if (points != null && points.length == 4) {
        	hasPoints = true;
        }
        
        boolean hasAdjusts = adjusts != null && adjusts.size() > 0;
        boolean noAdjust = false;
        if (hasAdjusts) {
        	// If every adjust has value 50, the list is treated as having no adjusts.
        	for (int i = 0; i < adjusts.size(); i++) {
        		AdjustItem d = adjusts.get(i);
        		if (d.value != 50) {
        			noAdjust = false;
        			break;
        		} 
        		noAdjust = true;
        	}
        	if (noAdjust) {
        		hasAdjusts = false;
        	}
        }
        
        boolean hasSigns = signs != null && signs.size() > 0;
        boolean hasFilter = filter != null && filter.type != 0;
        
        boolean hasWRatio = wRatio > 0 && hRatio > 0;
        
        if (hasPoints || hasAdjusts || hasSigns || hasFilter || hasWRatio) {
        	hasProcessing = true;
        }
        
        return hasProcessing;
	}
	
	public void setCrop(String file, float ratio) {
		cropPath = file;
		cropRatio = ratio;
	}
	
	/**
	 * Returns null unless exactly 4 points are set.
	 */
	public double[][] getPoints() {
		if (points != null && points.length == 4) {
			return points;
		} else {
			return null;
		}
	}
	
	/**
	 * Produces [{"x":..,"y":..}, ...] for 4 points; returns null otherwise or if building fails.
	 */
	public String pointsToJson() {
		try {
			if (points != null && points.length == 4) {
				final JSONArray jsonPoint = new JSONArray();
				for (int i = 0; i < points.length; i++) {
					double[] point = points[i];
					final JSONObject jsonItem = new JSONObject();
					jsonItem.put("x", point[0]);
					jsonItem.put("y", point[1]);
					jsonPoint.put(jsonItem);
				}
				return jsonPoint.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * ocrContent is expected to be {"ocr":..,"lan":..}. If it does not parse, the raw content is
	 * returned as it is.
	 */
	public String getOcrText() {
		String ocr = ocrContent;
		try {
			JSONObject obj = new JSONObject(ocr);
			ocr = obj.optString("ocr");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ocr;
	}
	
	/**
	 * Returns "" when ocrContent does not parse; also returns "" when the "lan" key is missing.
	 */
	public String getLanguage() {
		String lan = "";
		try {
			JSONObject obj = new JSONObject(ocrContent);
			lan = obj.optString("lan");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lan;
	}
	
	/**
	 * Input that is not JSON is stored whole as the ocr text, with an empty language.
	 */
	public void setOcrJson(String json) {
		String ocr = json;
		String lan = "";
		try {
			JSONObject obj = new JSONObject(json);
			ocr = obj.optString("ocr");
			lan = obj.optString("lan");
		} catch (Exception e) {
			e.printStackTrace();
		}
		setOcrAndLanguage(ocr, lan);
	}
	
    public void setOcrAndLanguage(String ocr, String lan) {
    	try {
    		JSONObject json = new JSONObject();
			json.put("ocr", ocr);
			json.put("lan", lan);
			
			ocrContent = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * A non-empty list is written to signFile, which is created the first time under ".sign" and
     * named by the current millis. An empty or null list clears signFile. Signs without 4 position
     * values are left out of the file.
     */
    public void saveSignsToFile() {
    	try {
	    	if (signs != null && signs.size() > 0) {
	    		JSONArray array = new JSONArray();
	    		for(int i = 0; i < signs.size(); i++) {
	    			SignInfo s = signs.get(i);
	    			double[] p = s.position;
	    			if (p != null && p.length == 4) {
	    				JSONObject json = new JSONObject();
	    				json.put("pos", p[0] + "," + p[1] + "," + p[2] + "," + p[3]);
		    			json.put("rotate", s.rotate);
		    			json.put("path", s.path);
		    			array.put(json);
	    			}
	    		}
	    		
	    		File file = null;
	    		if (TextUtils.isEmpty(signFile)) {
	    			file = new File(FileUtil.getExternalFilesSubDir(".sign"), System.currentTimeMillis()
	    					+ ".txt");
	    			signFile = file.getAbsolutePath();
	    		} else {
	    			file = new File(signFile);
	    		}
	    		FileUtil.writeObjectFile(array.toString(), file);
	    	} else {
	    		signFile = "";
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * The order sets priority. The crop image replaces the handled image whenever cropPath is set.
     * The original is read only if nothing was decoded.
     */
    public Bitmap getHandleBitmap(int width, int height) {
    	Bitmap bmp = null;
    	if (!TextUtils.isEmpty(handlePath) && isHandleProcessChanged()) {
    		bmp = ImageUtils.decodeSampledBitmap(handlePath, width, height);
    	}
    	
    	if (!TextUtils.isEmpty(cropPath)) {
    		bmp = ImageUtils.decodeSampledBitmap(cropPath, width, height);
    	}
    	
    	if (bmp == null && !TextUtils.isEmpty(originPath)) {
    		bmp = ImageUtils.decodeSampledBitmap(originPath, width, height);
    	}
    	return bmp;
    }
    
	public String toString() {
		return "ScanProcess{id=" + processId + ", createTime=" + createTime
				+ ", updateTime=" + updateTime + ", serverId=" + serverId + ", serverLastUpdateTime=" + serverLastUpdateTime
				+ ", pushed=" + pushed + ", directory=" + directory + ", file_url='" + fileUrl + "', file_size=" + fileSize
				+ ", name='" + name + "', ocr_content='" + ocrContent + "', parent_id='" + parentId
				+ "', originPath='" + originPath + "', handlePath='" + handlePath + "', points=" + Arrays.toString(points)
				+ ", filter=" + filter + ", adjusts=" + adjusts
				+ ", position=" + Arrays.toString(position) + ", rotate=" + rotate
				+ ", signs=" + signs + ", lastFileUrl='" + lastFileUrl + "', operationType=" + operationType + "}";
	}
	
	private static final long serialVersionUID = 1L;
}
