/*
 * Reads and writes text files on Android, either from raw app resources or from external storage.
 * ResourceFile opens a raw resource and returns its whole text or its lines. ExternalMemory
 * resolves paths under Environment.getExternalStorageDirectory() and, when a path is missing, can
 * fall back to tryAlternativeExternalFolder, which scans each entry of the relative "mnt/"
 * directory with the recursive depth-first lookForFolder until one entry name equals the requested
 * string. Failures are swallowed rather than thrown: text loaders return "", line readers and
 * getFileNames return null (so does ResourceFile.readTextFile), and saveTextFile returns false.
 */
package pt.teixeira;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileHandler
{
	/**
	 * The path is relative, so java.io.File resolves it against the process's current working
	 * directory.
	 */
	private  static final String FOLDER_MOUNT = "mnt/" ;
	/**
	 * Every Log call in the class is guarded by this flag.
	 */
	private static final Boolean DEBUG = false;
	
	
	public static class ResourceFile
	{
		/**
		 * readLine strips each line terminator and the loop appends '\n' instead, so the result
		 * ends with a newline and CRLF becomes LF; an empty resource yields "", any exception
		 * yields null, and decoding uses the platform default charset.
		 */
		public static String readTextFile(Context ctx, int resId)
		{
			String stringText = null;			
		    try 
		    {
		        InputStream inputStream = ctx.getResources().openRawResource(resId);
		        InputStreamReader inputReader = new InputStreamReader(inputStream);		        		        
		        StringBuilder text = new StringBuilder();		        

		        BufferedReader br = new BufferedReader(inputReader);
		        String line;
		        while ((line = br.readLine()) != null) {
		            text.append(line);
		            text.append('\n');
		        }	
		        br.close();
		        
		        stringText = text.toString();
		    }
		    catch (Exception e) {  }		    
		    
		    return stringText;
		}
		
		/**
		 * Returns the lines without their terminators: an empty list for an empty resource, null
		 * if opening or reading throws.
		 */
		public static ArrayList<String> readTextFileLines(Context ctx, int resId)
		{
			ArrayList<String> array_Lines = null;	
		    try 
		    {
		        InputStream inputStream = ctx.getResources().openRawResource(resId);
		        InputStreamReader inputReader = new InputStreamReader(inputStream);		        		        
		        array_Lines = new ArrayList<String>();		        

		        BufferedReader br = new BufferedReader(inputReader);
		        String line;
		        while ((line = br.readLine()) != null) {
		        	array_Lines.add(line);
		        }      
		        br.close();
		        
		        if(DEBUG)
		        	Log.d("SD card", "read successfully");
		    }
		    catch (Exception e) 
		    {  
		    	// Resets to null so a list filled only partly before the failure is not returned.
		    	array_Lines = null;
		    }		    
		    
		    return array_Lines;
		}
	}
	
	public static class ExternalMemory
	{	
		/**
		 * The folder name is resolved under the external storage root; if that folder is missing,
		 * an alternative is searched by the folder name, and the file is then looked up inside
		 * whatever folder is found. An empty file and any failure both return "", so callers
		 * cannot tell them apart.
		 */
		public static String loadTextFile(String strFolderName, String strFileName)
		{
			String externalStorageState = Environment.getExternalStorageState();
			try
			{
				if(externalStorageState.equals(Environment.MEDIA_MOUNTED))
				{
					File root = new File(Environment.getExternalStorageDirectory(),strFolderName);				
		            if(!root.exists()) 
		            {         	 
		            	{
		            		// A null result throws into the catch below, which returns "".
		            		root = tryAlternativeExternalFolder(strFolderName);
		            		if(root == null)
		            			throw new Exception();
		            	}
		            }
		            
		            File txtFile = new File(root, strFileName);					               
					if(!txtFile.exists())					
		                throw new Exception();				
					
				    StringBuilder text = new StringBuilder();
	
				    BufferedReader br = new BufferedReader(new FileReader(txtFile));
				    String line;
	
				    while ((line = br.readLine()) != null) {
				        text.append(line);
				        text.append('\n');
				    }
				    br.close();
	
				    if(DEBUG)
				    	Log.d("SD card", "read successfully");
				    
				    return text.toString();
				}
				else
				{
					if(DEBUG)
						Log.d("SD card","not mounted");
					
					// Throwing here reuses the single catch path, so the not-mounted case also
					// returns "".
					throw new Exception();
				}
			}
			catch (Exception e)
			{
			    if(DEBUG)
			    {
			    	Log.d("SD card", "failed to read");

		    		e.printStackTrace();
			    }
			    
			    return "";
			}			
		}
		
		/**
		 * Resolves the whole path under the external storage root; when it is missing, the
		 * fallback searches for an entry whose name equals the string passed in and reads that
		 * entry.
		 */
		public static String loadTextFile(String fileFullPath)
		{
			String externalStorageState = Environment.getExternalStorageState();
			try
			{
				if(externalStorageState.equals(Environment.MEDIA_MOUNTED))
				{
					File file = new File(Environment.getExternalStorageDirectory(), fileFullPath);				
		            if(!file.exists() && !file.exists()) 
		            { 
		            	file = tryAlternativeExternalFolder(fileFullPath);
		            	if(file == null)
		            		throw new Exception();
		            }
		            
				    StringBuilder text = new StringBuilder();
	
				    BufferedReader br = new BufferedReader(new FileReader(file));
				    String line;
	
				    while ((line = br.readLine()) != null) {
				        text.append(line);
				        text.append('\n');
				    }
				    br.close();
	
				    if(DEBUG)
				    	Log.d("SD card", "read successfully");
				    
				    return text.toString();
				}
				else
				{
					if(DEBUG)
						Log.d("SD card","not mounted");
					
					throw new Exception();
				}
			}
			catch (Exception e)
			{
			    if(DEBUG)
			    {
			    	Log.d("SD card", "failed to read");

		    		e.printStackTrace();
			    }
			    
			    return "";
			}			
		}
		
		/**
		 * With differentStorage false, an unmounted card or a missing file returns null at once;
		 * with it true, reading goes ahead despite the mount state, and a missing file triggers a
		 * search for lookupFolder by name before strFileName is joined onto the folder found.
		 */
		public static ArrayList<String> readTextFileLines(String lookupFolder, String strFileName, boolean differentStorage)
		{
			String externalStorageState = Environment.getExternalStorageState();
			ArrayList<String> array_Lines = null;
			try
			{
				if(!externalStorageState.equals(Environment.MEDIA_MOUNTED))
				{
					if(DEBUG)
						Log.d("SD card","not mounted");
					
					if(!differentStorage)
						throw new Exception();
				}
				
				
				File txtFile = new File(Environment.getExternalStorageDirectory(), lookupFolder+"/"+strFileName);	
				if(!txtFile.exists())
				{
					if(!differentStorage)
						throw new Exception();
	                	
					{
						File alternative = tryAlternativeExternalFolder(lookupFolder);
						
						// The file name is joined onto the absolute path of the folder that was
						// found, so only that one folder is checked, not the other matches
						// elsewhere.
						txtFile = new File(alternative.getAbsolutePath() + "/" + strFileName);   
						if(DEBUG)
							Log.e("ALTERNATIVE FILE", txtFile.getAbsolutePath());
						
						if(!txtFile.exists())
						{
							if(DEBUG)
								Log.e("ALTERNATIVE FILE", "NOT EXISTING!!!!!!");
							
							throw new Exception();
						}
					}
				}
				
				array_Lines = new ArrayList<String>();		        

	            BufferedReader br = new BufferedReader(new FileReader(txtFile));
	            String line;
	            while ((line = br.readLine()) != null) {
	            	array_Lines.add(line);
	            }
	            br.close();
				
				if(DEBUG)
					Log.d("SD card", "read successfully");
			}
			catch (Exception e) 
			{  
		    	if(DEBUG)
		    	{
		    		Log.d("SD card", "failed to read, file or folder not found");
		    	}
		    	return null;
		    }
			
			return array_Lines;
		}
		
		/**
		 * Unlike the three-argument overload, an unmounted card is only logged here and does not
		 * stop the read.
		 */
		public static ArrayList<String> readTextFileLines(String fileFullPath)
		{
			String externalStorageState = Environment.getExternalStorageState();
			ArrayList<String> array_Lines = null;
			try
			{
				if(!externalStorageState.equals(Environment.MEDIA_MOUNTED))
				{
					if(DEBUG)
						Log.d("SD card","not mounted");
				}
				
				
				File txtFile = new File(Environment.getExternalStorageDirectory(), fileFullPath);				               
				if(!txtFile.exists())
				{
					// Any failed lookup ends in the catch, which returns null rather than an empty
					// list.
					txtFile = tryAlternativeExternalFolder(fileFullPath);
					if(txtFile == null)					
						throw new Exception();					
				}
				
				array_Lines = new ArrayList<String>();		        

	            BufferedReader br = new BufferedReader(new FileReader(txtFile));
	            String line;
	            while ((line = br.readLine()) != null) 
	            {
	            	array_Lines.add(line);
	            }
	            br.close();
				
				if(DEBUG)
					Log.d("SD card", "read successfully");
			}
			catch (Exception e) 
			{  
		    	if(DEBUG)
		    	{
		    		Log.d("SD card", "failed to read");
		    		
		    		e.printStackTrace();
		    	}
		    	return null;
		    }
			
			return array_Lines;
		}
		
		/**
		 * Creates the folder chain when missing. If mkdirs fails, the FileWriter constructor
		 * throws and the method returns false.
		 */
		public static Boolean saveTextFile(String strFolderName, String strFileName, String strTextData)
		{
			String externalStorageState = Environment.getExternalStorageState();
			
			try {
				if(externalStorageState.equals(Environment.MEDIA_MOUNTED))
				{
					File root = new File(Environment.getExternalStorageDirectory(),strFolderName);				
		            if(!root.exists()) 
		            {         	 
		                root.mkdirs();
		            }
		            
		            File txtFile = new File(root, strFileName);
		            
					// FileWriter(File) truncates an existing file, so append writes the whole text
					// from the start; the finally block closes the writer even when append or
					// flush throws.
					FileWriter writer = new FileWriter(txtFile);
					try {
						writer.append(strTextData);
						writer.flush();
					} finally {
						writer.close();
					}
					if(DEBUG)
						Log.d("SD card", "wrote successfully");
					return true;
				}
				else
				{
					if(DEBUG)
						Log.d("SD card","not mounted");
					
					throw new Exception();
				}
			} catch (Exception e) {
				
				if(DEBUG)
				{
					Log.d("SD card", "failed to write");

					e.printStackTrace();
				}
				
				return false;
			}			
		}
		
		/**
		 * Depth-first search that returns the absolute path of the first entry, file or folder,
		 * whose name equals strFolder exactly, or "" when none matches. Example: searching "Music"
		 * in a folder holding a.txt and sub/Music skips a.txt, then returns the path of sub/Music.
		 */
		private static String lookForFolder(File inFolder, String strFolder)
		{
			String result = "";
			
			for(File file : inFolder.listFiles())
			{
				try
				{
					if(file.getName().equals(strFolder))
					{					
						if(DEBUG)
							Log.e("******FOUND*******", file.getAbsolutePath());
						result = file.getAbsolutePath();
						break;
					}	
					else
					{
						// Recursing into a plain file makes listFiles return null; the for-each
						// then throws, and the catch below swallows it, leaving result as "" and
						// moving on to the next entry.
						result = lookForFolder(file, strFolder);
						// stop once a sub-folder search has found it
						if(!result.equals(""))
							break;
					}
				}
				catch(Exception ex)
				{					
				}				
			}	
			
			if(result == null)
				result = "";
			
			if(DEBUG)
				Log.e("METHOD LOOK FOR FOLDER RESULT", result);

			return result;
		}
		
		/**
		 * Returns a File for the first match found while scanning the entries of "mnt/" in listing
		 * order. It returns null when nothing matches or when "mnt/" cannot be listed, since a
		 * null array throws into the outer catch.
		 */
		private static File tryAlternativeExternalFolder(String strFolder)
		{
			if(DEBUG)
				Log.e("FOLDer MNT", "LOOKING FOR ALTERNATIVES");
			
			File resultFile = null;			
			String absolutePath = "";
			
			try
			{
				File mainDir = new File(FOLDER_MOUNT);
				File[] list_mntDirs = mainDir.listFiles();			
				
				for(File dir : list_mntDirs)
				{
					if(DEBUG)
						Log.e("SEARCHING IN : ", dir.getName());
					
					try
					{
						// A failure inside one mount entry resets the result to "" so the scan
						// continues with the next entry.
						absolutePath = lookForFolder(dir, strFolder);
					}
					catch(Exception ex)
					{
						absolutePath = "";
					}
					
					if(DEBUG)
						Log.e("RESULT  = ", absolutePath);
					
					if(absolutePath.equals(""))
					{
						if(DEBUG)
							Log.e("FOLDER FOUND? = ", " NOOOOOO");
					}
					else
					{
						if(DEBUG)
							Log.e("FOLDER FOUND? = ", "YES = " + absolutePath);
						
						resultFile = new File(absolutePath);
						break;
					}
				}
					
			}
			catch(Exception ex)
			{
				if(DEBUG)
					Log.e("ALTERNATIVE FINDER", "Exception occureed");
				
				ex.printStackTrace();
				return null;
			}
			
			return resultFile;
		}
		
		/* Lists the names of the entries in a folder of the external storage */
		public static String[] getFileNames(String strFolderName, boolean differentStorage)
		{
			// Returns the names of all entries, files and subfolders alike, in the unspecified
			// order of listFiles: an empty array for an empty folder and null on any failure.
			// differentStorage works as in readTextFileLines, ignoring an unmounted card and
			// allowing the fallback search.
			String SDpermit =Environment.getExternalStorageState();
			String[] fileNames = null;
			
			if(DEBUG)
				Log.e("INPUT FOLDER", String.valueOf(strFolderName));
			
			try
			{			
	           	if(!SDpermit.equals(Environment.MEDIA_MOUNTED))
	            {
	           		if(DEBUG)
	           			Log.e("SD card","not mounted");
	           		
	           		if(!differentStorage)
	           			throw new Exception();
	            }
	           	
	        	File rootFolder = new File(Environment.getExternalStorageDirectory(), strFolderName);
	        	   	        	   
	            if(!rootFolder.exists())
	            {	            		
	            	// Without differentStorage, a missing folder returns null immediately and no
	            	// search is made.
	            	if(!differentStorage)
	            		return null;
	            		
	        		rootFolder = tryAlternativeExternalFolder(strFolderName);
	        			
	        		if(rootFolder == null)
	        			return null;
	            }  
	            	
	            // If the path found is a file rather than a folder, listFiles returns null,
	            // files.length throws, and the catch returns null.
	            File[] files = rootFolder.listFiles();
	            fileNames = new String[files.length];
	            	
	            for(int i = 0; i < files.length; i++)
	            {
	            	fileNames[i] = files[i].getName();
	            }
			} 
			catch (Exception e) 
			{				
				if(DEBUG)
				{
					Log.d("SD card", "failed to write");

					e.printStackTrace();
				}
				fileNames = null;
			}
			
			return fileNames;
	}
	}
}
