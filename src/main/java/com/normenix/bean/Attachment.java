package com.normenix.bean;

import com.normenix.util.FileNameEncoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds file attachments together with their pending add/remove status.
 */
public class Attachment implements Serializable {
	
	private static final int statusUnchanged  = 0;
	private static final int statusAdded = 1;
	private static final int statusRemoved = 2; //file was removed
	private static final int statusAddedRemoved = 3; //file was added, then removed
	
	/**
	 * Table of File objects by name
	 */
	private Map files;
	
	/**
	 * Default constructor. Initializes internal fields.
	 */
	public Attachment() {
		files = new HashMap();
	}
	
	/**
	 * Returns filenames of files with unchanged status, or null if there
	 * are no files.
	 */
	public String[] getFilenames() {
		if (files.isEmpty()) {
			return null;
		}
		
		ArrayList active = new ArrayList(files.size());
		Iterator it = files.values().iterator();
		while (it.hasNext()) {
			File file = (File)it.next();
			if (file.getStatus() == statusUnchanged) {
				active.add(file.getName());
			}
		}
		
		return (String[])active.toArray(new String[0]);
	}
	
	/**
	 * Returns filenames of unchanged and newly added files, or null if
	 * there are no files.
	 */
	public String[] getAllFilenames() {
		if (files.isEmpty()) {
			return null;
		}
		
		ArrayList active = new ArrayList(files.size());
		Iterator it = files.values().iterator();
		while (it.hasNext()) {
			File file = (File)it.next();
			if (file.getStatus() == statusUnchanged) {
				active.add(file.getName());
			} else if (file.getStatus() == statusAdded) {
				active.add(file.getName());
			}
		}
		
		return (String[])active.toArray(new String[0]);
	} 
	
	/**
	 * Returns the File objects.
	 *
	 * @return file entries
	 */
	public Collection getFiles() {
		return files.values();
	}
	
	/**
	 * Indicates if there are any files.
	 */
	public boolean hasFiles() {
		return !files.isEmpty();
	}
		
	/**
	 * Adds a file entry to the table, replacing any entry with the same
	 * name. A file that was removed and is re-attached gets its status
	 * restored.
	 *
	 * @param file	File object to add
	 */
	public void add(File file) {
		File oldFile = (File)files.remove(file.getName()); //remove from table
		files.put(file.getName(), file); //put back/new file in table
		
		if (oldFile == null) {
			file.setStatus(statusAdded);
		} else {
			int status = oldFile.getStatus();
			if (status == statusRemoved) {
				file.setStatus(statusUnchanged);
			} else if (status == statusAddedRemoved) { 
				file.setStatus(statusAdded);
			} else {
				file.setStatus(status);
			}
		}
	}
	
	/**
	 * Marks the file entry with the given name as removed.
	 *
	 * @param filename	name of file entry to remove
	 */
	public void remove(String filename) {	
		File file = (File)files.get(filename);
		if (file != null) {
			int status = file.getStatus();
			if (status == statusUnchanged) {
				file.setStatus(statusRemoved);
			} else if (status == statusAdded) { //new entry removed
				file.setStatus(statusAddedRemoved);
			}
		}
	}
	
	/**
	 * Commits pending changes: removed files are dropped from the table
	 * and added files become unchanged.
	 */
	public void ok() {
		Iterator it = files.values().iterator();
		while (it.hasNext()) {
			File file = (File)it.next();
			if (file.getStatus() == statusAddedRemoved || file.getStatus() == statusRemoved) {
				it.remove();
			} else if (file.getStatus() == statusAdded){
				//reset status of added file
				file.setStatus(statusUnchanged);
			}
		}
	}
	
	/**
	 * Undoes changes made since <code>add</code> or <code>remove</code>
	 * were first called.
	 */
	public void cancel() {
		Iterator it = files.values().iterator();
		while (it.hasNext()) {
			File file = (File)it.next();
			if (file.getStatus() == statusAddedRemoved || file.getStatus() == statusAdded) {
				it.remove(); //drop new file from table
			} else if (file.getStatus() == statusRemoved){
				//resurrect removed entry
				file.setStatus(statusUnchanged);
			}
		}
	}
	
	/**
	 * Returns a filename, derived from the given one, that is unique
	 * among the attached files.
	 *
	 * @param filename	name of file to convert to unique file
	 * @return 			unique filename
	 * @see com.normenix.util.FileNameEncoder#getUniqueFileName
	 */
	public String getUniqueFileName(String filename) {
		return FileNameEncoder.getUniqueFileName(filename, files);
	}
	
	/**
	 * Returns the total size of all files in the table.
	 */
	public int getSize() {
		int fileSize = 0;
		Iterator it = files.values().iterator();
		while (it.hasNext()) {
			File file = (File)it.next();
			fileSize += file.getSize();
		}
		
		return fileSize;
	}
}
