/*
 * Upgrades an installed agent's files and restarts nothing itself; every step logs to
 * agent/logs/autoupgrade.log through one synchronized writer that renames the log once it reaches
 * 1,000,000 bytes. When the installer reports eg_agent.jar, filePreProcessing first copies the jar
 * still on disk to eg_agent_old.jar and to a copy named after this class. filePostProcessing then
 * merges old entries into the newly written jar, so the pre step must come first for the same
 * file. postInstallProcessing patches RunAgent.bat, places profiler and driver files, rewrites the
 * jar manifest's Class-Path, copies the jar to eg_agentmon.jar and finally deletes this class
 * file.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.eg.EgInstallInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class ega_win2012_716_1I implements UpgradeHelper
{
	private boolean languageSupport	= false;
	/**
	 * Selects which entries of eg_agent_old.jar survive the merge in updateEgAgentJar: when true
	 * only names ending in "_ex.class", when false only names the new jar lacks; nothing in this
	 * class sets it to true.
	 */
	private boolean isItAFullPackage 	= false;
	private String langIniFile				= null;
	private String egAgentLangPtr			= null;
	private String egInstallDir				= null;
	/**
	 * Full path of the upgrade log, fixed in the constructor; every method writes through
	 * writeToAgentAutoUpgradeLog to this one file.
	 */
	private String egAgentAutoUpgradeOut	= null;

	public final static String fileSeparator = System.getProperty("file.separator");

	/**
	 * egInstallDir is joined to "agent", "lib" and "jre" with no separator added, so it must end
	 * with one; for example "C:\inst\" gives the log path "C:\inst\agent\logs\autoupgrade.log".
	 */
	public ega_win2012_716_1I(String egInstallDir)
	{
		this.egInstallDir		= egInstallDir;
		this.egAgentAutoUpgradeOut	= egInstallDir + "agent" + fileSeparator + "logs" + fileSeparator + "autoupgrade.log";
		this.egAgentLangPtr			= egInstallDir + "agent" + fileSeparator + "config" + fileSeparator;
	}

	public void preInstallProcessing()
	{
	}

	/**
	 * Only the last name component is tested, so any relative path ending in eg_agent.jar triggers
	 * the copies, and they always read egInstallDir/lib/eg_agent.jar whatever directory fileName
	 * names. The boolean results are dropped; a failed copy shows only in the log.
	 */
	public void filePreProcessing(String fileName) {

		File currentFile = new File(egInstallDir + fileName);
		if(currentFile.getName().equals("eg_agent.jar")) {
			saveExistingAgentJar();
			saveExistingAgentJarVersion();
		}

	}

	/**
	 * Must follow filePreProcessing for the same file, since updateEgAgentJar returns false at
	 * once when eg_agent_old.jar is absent.
	 */
	public void filePostProcessing(String fileName){

		File currentFile = new File(egInstallDir + fileName);
		if(currentFile.getName().equals("eg_agent.jar")) {
			updateEgAgentJar();
		}

	}

	/**
	 * Copies lib/eg_agent.jar to lib/eg_agent_old.jar one byte per read() call, returning true on
	 * success. A missing source throws FileNotFoundException before the target is touched, so the
	 * method logs two errors and returns false.
	 */
	private boolean saveExistingAgentJar(){

		String fromFileName =  egInstallDir + "lib" + fileSeparator +  "eg_agent.jar";

		String toFileName =  egInstallDir + "lib" + fileSeparator +  "eg_agent_old.jar";

		FileInputStream in = null;

		FileOutputStream out = null;

		int c = 0;

		try {
			in = new FileInputStream(fromFileName ); // Stream to read from source
			File toFile = new File(toFileName);
			// A failed delete is only printed; opening the FileOutputStream truncates any existing
			// target anyway.
			try {
				if (toFile.exists()) {
					toFile.delete();
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}

			out = new FileOutputStream( toFileName ); // Stream to write to destination

			while ((c = in.read()) != -1) // Read bytes from source file
				out.write(c); // Write bytes to destination file

			out.close(); // close the output stream
			in.close(); // close the input stream

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null) {
					out.close();
				}

				if (in != null) {
					in.close();
				}
			} catch (Exception ex1) {
			}
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :saveExistingAgentJar()","      "+ "Could not rename the existing eg_agent.jar");
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :saveExistingAgentJar()","All IC tests will be lost ");
			return false;
		}
	}

	/**
	 * Same byte copy as saveExistingAgentJar but to a target named after this class; unlike
	 * eg_agent_old.jar this copy is not deleted by updateEgAgentJar, so it stays after the
	 * upgrade.
	 */
	private boolean saveExistingAgentJarVersion(){

		String fromFileName =  egInstallDir + "lib" + fileSeparator +  "eg_agent.jar";

		String toFileName =  egInstallDir + "lib" + fileSeparator +  "eg_agent_ega_win2012_716_1I";

		FileInputStream in = null;

		FileOutputStream out = null;

		int c = 0;

		try {
			in = new FileInputStream(fromFileName ); // Stream to read from source
			File toFile = new File(toFileName);
			try {
				if (toFile.exists()) {
					toFile.delete();
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}

			out = new FileOutputStream( toFileName ); // Stream to write to destination

			while ((c = in.read()) != -1) // Read bytes from source file
				out.write(c); // Write bytes to destination file

			out.close(); // close the output stream
			in.close(); // close the input stream

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null) {
					out.close();
				}

				if (in != null) {
					in.close();
				}
			} catch (Exception ex1) {
			}
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :saveExistingAgentJarVersion()","      "+ "Could not rename the existing eg_agent.jar");
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :saveExistingAgentJarVersion()","All IC tests will be lost ");
			return false;
		}
	}

	/**
	 * Deletes any earlier fileName.old and then renames fileName to it; when the rename fails the
	 * original stays in place and the log asks for a manual update.
	 */
	private void backupTheFile(String fileName){
		File latestFile = new File(fileName + ".old");
		File oldfile = new File(fileName);
		File newfile = new File(fileName+".old");

		if (latestFile.exists()) {
			latestFile.delete();
		}
		if(oldfile.renameTo(newfile)) {
			writeToAgentAutoUpgradeLog("","","Has been renamed to "+newfile.toString());
		} else {
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :backupTheFile()","Could not rename existing "+ oldfile);
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :backupTheFile()","Please manually update the file "+oldfile);
		}
		return;
	}

	/**
	 * Synchronized so calls on this instance cannot interleave lines. Before each write, a log of
	 * at least 1,000,000 bytes is handed to EgInstallInfo.fileRename with a ".1" name. The line is
	 * type, one space, then str1 and toStr joined with no separator: ("ERROR","X:m()","msg") is
	 * written as "ERROR X:m()msg".
	 */
	private synchronized void writeToAgentAutoUpgradeLog(String type, String str1, String toStr){

		EgDateInfo gDateInfo =new EgDateInfo();
		String str = gDateInfo.egetDate();
		EgConfigInfo egConfInfo = new EgConfigInfo("agent");

		File fn = new File(egAgentAutoUpgradeOut);
		if (fn.exists() && (fn.length() >= 1000000)) {
			com.eg.EgInstallInfo.fileRename(egAgentAutoUpgradeOut, egAgentAutoUpgradeOut + ".1");
		}

		PrintWriter outfile = null;

		try{
			// Opened in append mode for each message and closed right after, so no handle stays
			// open between calls; if it cannot be opened the message is lost and only a stderr
			// note remains.
			outfile = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		}catch(Exception e){
			System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
			return;
		}

		outfile.println(type + " "+str1  + toStr);
		outfile.close();

		return;
	}

	/**
	 * Builds lib/eg_agent_tmp.jar from the old manifest, the chosen old entries and every entry of
	 * the new jar, then copies it over lib/eg_agent.jar and deletes both eg_agent_old.jar and the
	 * temp jar. Returns true only when the final copy finishes; every exception is logged and
	 * yields false.
	 */
	private boolean updateEgAgentJar()
	{
		JarInputStream currentEgAgent = null, oldJar = null, jarIn = null;
		JarOutputStream newJar = null;
		try
		{
			File updaterJar = new File(egInstallDir + "lib"+ fileSeparator + "eg_agent_tmp.jar");
			// The empty file is created only so it exists; the JarOutputStream opened later
			// truncates and rewrites it.
			if (updaterJar.exists()==false){
				updaterJar.createNewFile();
			}

			File theOldJar = new File(egInstallDir + "lib" + fileSeparator + "eg_agent_old.jar");
			// Without the saved jar nothing can be merged, so the new eg_agent.jar is left exactly
			// as installed.
			if (theOldJar.exists()==false){
				writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :updateEgAgentJar()","  eg_agent_old.jar does not exist");
				return false;
			}

			// Open the jar file.
			Manifest m = null;
			JarFile jf = null;
			// The manifest comes from the old jar, so the merged jar keeps the old manifest rather
			// than the new one. If reading fails, m stays null and the temp jar is written with no
			// manifest.
			try {
				jf = new JarFile(new File(egInstallDir + "lib" + fileSeparator + "eg_agent_old.jar"));
				m = jf.getManifest();
			} catch (Exception ze) {
				writeToAgentAutoUpgradeLog("ERROR", "AgentPackageInstaller:addICTestsToAgentJar()", "" + ze);
				ze.printStackTrace();
			} finally {
				try {
					if (jf != null) {
						jf.close();
						jf = null;
					}
				} catch (Exception e) {
				}
			}

			currentEgAgent		= new JarInputStream(new FileInputStream(egInstallDir + "lib"+ fileSeparator + "eg_agent.jar"));
			Hashtable currentEgAgentEntries	= new Hashtable();
			JarEntry currentEgAgentEntry		= null;
			String classnm					= null;
			// The Hashtable serves as a set of entry names from the new jar, with each name as
			// both key and value. JarInputStream reads a leading META-INF/MANIFEST.MF itself and
			// does not return it here.
			while ((currentEgAgentEntry = currentEgAgent.getNextJarEntry()) != null) {
				classnm = currentEgAgentEntry.getName();
				currentEgAgentEntries.put(classnm, classnm);
				currentEgAgent.closeEntry();
			}
			currentEgAgent.close();

			oldJar = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator + "eg_agent_old.jar"));
			JarEntry oldJarEntry = null;
			/*
			* If we have a Manifest, create the JAR output stream using it;
			* otherwise, create it without a manifest.*/
			if (m != null){
		  	newJar = new JarOutputStream(new FileOutputStream(egInstallDir + "lib" + fileSeparator + "eg_agent_tmp.jar"),m);
			}else{
		   	newJar = new JarOutputStream(new FileOutputStream(egInstallDir + "lib" + fileSeparator + "eg_agent_tmp.jar"));
			}
			while ((oldJarEntry = oldJar.getNextJarEntry()) != null)
			{
               	 classnm = oldJarEntry.getName();


				 // With isItAFullPackage false, an old entry is copied only when the new jar lacks
				 // that name; for example, if the old jar has a/T1.class and a/C.class and the new
				 // one has a/C.class, only a/T1.class is taken here and a/C.class comes from the
				 // second pass. JarOutputStream throws ZipException on a duplicate name, so this
				 // split keeps each name written once.
				 if ((isItAFullPackage && classnm.endsWith("_ex.class"))||(!isItAFullPackage && currentEgAgentEntries.get(classnm) == null)){

					// Only the name is carried over; a fresh JarEntry takes default method and
					// time when written.
					JarEntry jarEntry = new JarEntry(classnm);
					// Add the entry to the new JAR file
					if ((m != null)&&(jarEntry.getName().equals("META-INF/MANIFEST.MF"))){
					}else{
						newJar.putNextEntry(jarEntry);

						byte[] buffer = new byte[1024];
						int bytesRead =0;
						// read() returns -1 at the end of the current entry, not the whole jar, so
						// this loop copies one entry's bytes.
						while((bytesRead = oldJar.read(buffer, 0, buffer.length)) != -1) {
						newJar.write(buffer, 0, bytesRead);
						}

						// Close the current entry
						oldJar.closeEntry();

						// Close the new entry
						newJar.closeEntry();
					}
				}
			}

			// Close the input stream
			oldJar.close();

			// Append the entries of the current eg_agent.jar file
			File propFile = new File(egInstallDir + "lib" + fileSeparator + "eg_agent.jar");
		 	// Second pass: every entry of the new jar is appended, so new code always wins over
		 	// old code of the same name.
		 	jarIn = new JarInputStream(new FileInputStream(egInstallDir + "lib"+ fileSeparator + "eg_agent.jar"));

			JarEntry jarEntry = null;
				// Read each entry and write it to the new JAR
			while((jarEntry = jarIn.getNextJarEntry()) != null) {
				classnm = jarEntry.getName();
				newJar.putNextEntry(new JarEntry(classnm));

				byte[] buffer = new byte[1024];
				int bytesRead =0;
				while((bytesRead = jarIn.read(buffer, 0, buffer.length)) != -1) {
				   newJar.write(buffer, 0, bytesRead);
				  }

				// Close the current entry
				jarIn.closeEntry();

				// Close the new entry
				newJar.closeEntry();
				}

							// Close the input stream
				jarIn.close();

				// Close the output stream
				newJar.close();
				// newJar is closed first so the jar's central directory is written before the temp
				// file is copied; the log line records whether the delete of eg_agent_old.jar
				// returned true or false.
				writeToAgentAutoUpgradeLog("","","deleting eg_agent_old.jar file....." + theOldJar.delete());

				FileInputStream in = null; // Input stream to read from source
			 FileOutputStream out = null; // Output stream to write to destination

				int c = 0;
			// Copies the finished temp jar over eg_agent.jar one byte at a time, then removes the
			// temp jar; on an error the temp jar is left in place and the log asks for a manual
			// update.
			try {
				in = new FileInputStream(updaterJar.toString()); // Stream to read from source
				File toFile = new File(propFile.toString());
				try {
					if (toFile.exists()) {
						toFile.delete();
					}
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}

				out = new FileOutputStream(propFile); // Stream to write to destination

				while ((c = in.read()) != -1) // Read bytes from source file
					out.write(c); // Write bytes to destination file

				out.close(); // close the output stream
				in.close(); // close the input stream

				if (updaterJar.exists()) {
					updaterJar.delete();
				}

				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				try {
					if (out != null) {
						out.close();
					}

					if (in != null) {
						in.close();
					}
				} catch (Exception ex1) {
				}
				writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :updateEgAgentJar()","Could not rename existing "+ updaterJar );
				writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :updateEgAgentJar()","Please manually update the file "+updaterJar);
				return false;
			}
		}
		catch (InterruptedIOException iioe)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :updateEgAgentJar()",iioe.toString());
			return false;
		}
		catch (FileNotFoundException f)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :updateEgAgentJar()",f.toString());
			return false;
		}
		catch (IOException e)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :updateEgAgentJar()",e.toString());
			return false;
		}
		catch (Exception e)
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :updateEgAgentJar()",e.toString());
			return false;
		}
		finally
		{
			// Closing a stream twice does nothing, so this only releases what an error left open.
			Closeable[] streams = {currentEgAgent, oldJar, jarIn, newJar};
			for (int i = 0; i < streams.length; i++) {
				try {
					if (streams[i] != null) {
						streams[i].close();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Returns null when the file does not exist, an empty list when reading fails, and otherwise
	 * every non-empty line in file order, read with the platform default charset. Callers
	 * therefore must check for null before size().
	 */
	public ArrayList readFile(String fileNameWithPath) {
		ArrayList listToReturn = new ArrayList();
		BufferedReader br = null;
		try
		{
			File propFile = new File(fileNameWithPath);
			if (propFile.exists()==false){
				return null;
			}
			InputStreamReader isr = new InputStreamReader(new FileInputStream(fileNameWithPath));
			br = new BufferedReader(isr);
			//Construct the loop to read the string.
			String line = br.readLine();
			while( line != null)
			{
				// Both tests reject only zero-length lines; a line of spaces is kept.
				if ( !line.equals("") && line.length()>0 ){
					listToReturn.add(line);
				}
				line = br.readLine();
			}

			if(br!= null){
				br.close();
			}
			if(isr!= null){
				isr.close();
			}

			return listToReturn;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ex) {
			}
			return new ArrayList();
		}
	}

	/**
	 * Returns false without opening the file for a null or empty list, so an existing file is not
	 * truncated. Otherwise the file is overwritten in UTF-8, each string followed by the platform
	 * line separator. Because readFile drops empty lines, a read-then-store round trip writes the
	 * file back without its blank lines.
	 */
	public boolean store(String fileWithPath,ArrayList listToWrite){
		try{
			if(listToWrite==null || listToWrite.size()==0){
				return false;
			}
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileWithPath),"UTF-8");
			BufferedWriter bw = new BufferedWriter(out);
			for(int i = 0;i < listToWrite.size(); i++)
			{
				String temp = (String)listToWrite.get(i);
				bw.write(temp,0,temp.length());
				bw.newLine();
			}
			if(bw!=null){
				bw.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Returns a list containing the pid values for the process which contain the specified string.
	 *
	 * @param str String containing the name of the process of interest.
	 * @return list of pid values.
	 */
	public ArrayList getPid(String str)
	{
		String pidVal = "";
		ArrayList listToReturn = null;
		String s_OS  = getOSName().toUpperCase();
		str = str.toUpperCase();

		writeToAgentAutoUpgradeLog("Upgrade","getPid() ===> Return s_OS ===>",s_OS);

		// Accepts any os.name starting with WINDOWS or containing VISTA, 2008 or 2012, compared
		// after upper-casing.
		if (s_OS.startsWith("WINDOWS") || s_OS.indexOf("VISTA")>=0 || s_OS.indexOf("2008")>=0|| s_OS.indexOf("2012")>=0)
		{
			listToReturn	= getCommandOutputLines("cscript " + EgInstallInfo.getInstallDir() +"/lib/AppPid.vbs");
			
	  	writeToAgentAutoUpgradeLog("Upgrade","getPid() ===> Return pidVal ===>",listToReturn.toString());

		}
		else
		{
			return null;
		}

		if (listToReturn == null) {
			return null;
		}

		int cnt = listToReturn.size( );
		ArrayList returnVals = new ArrayList( );

		for (int i = 0; i < cnt; i++) {
			String tStr = (String) listToReturn.get(i);
			if (tStr != null) {
				tStr = tStr.trim().toUpperCase();
				if (tStr.indexOf(str) >= 0) {
					if (s_OS.startsWith("WINDOWS") ||s_OS.indexOf("VISTA")>=0 || s_OS.indexOf("2008") >= 0 || s_OS.indexOf("2012") >= 0) {
						int pidValIndex = tStr.lastIndexOf('~'); // Reading pid value from last.
						if (pidValIndex > 0) {
							try {
								pidVal = tStr.substring(pidValIndex + 1);
								pidVal = pidVal.trim();
								Long.parseLong(pidVal);
								returnVals.add(pidVal);
							}
							catch (Exception e) {
							}
						}
					}
				}
			}
		}
		writeToAgentAutoUpgradeLog("Upgrade","getPid() ===> Return pidVal ===>",returnVals.toString());
		return returnVals;
	}

	/**
	 * Kills the processes associated with the pid values contained in the pid list.
	 *
	 * @param pidVector list of pid values to terminate.
	 */
	public void killProcesses(ArrayList pidVector)
	{

		if ((pidVector==null)||(pidVector.size() < 1))
			return;

		String killCmd			= "";
		writeToAgentAutoUpgradeLog("Upgrade","killProcesses() Going to kill ", pidVector.toString());
		for (int i = 0; i < pidVector.size(); i++)
		{
			String pid = (String)pidVector.get(i);
			if ((pid != null) && (pid.length() != 0))
			{

				killCmd	= EgInstallInfo.getInstallDir() + "/bin/processkill -p " + pid;

				try
				{
					getCommandOutputLines(killCmd);
				}
				catch(Exception e)
				{

				}
			}
		}
		writeToAgentAutoUpgradeLog("Upgrade","killProcesses() PROCESS KILLED","");
	}

	/*
	* Returns OS Name
	*/
	public String getOSName()
	{
		return System.getProperty("os.name");
	}

	/**
	 * Returns a list of lines returned by the execution of a command.
	 *
	 * @param cmd Command to be executed.
	 * @return list of output lines produced by the execution of the specified command.
	 */
	public ArrayList getCommandOutputLines(String cmd)
	{
		BufferedReader br	= null;
		ArrayList returnVector		= new ArrayList();
		Process process		= null;
		Runtime runtime 	= null;

		try
		{
			runtime = Runtime.getRuntime();
			writeToAgentAutoUpgradeLog("","","to execute the command "+ cmd);
			process = runtime.exec(cmd);
			br	= new BufferedReader(new InputStreamReader(process.getInputStream()));

			String temp = null;
			while ((temp= br.readLine()) != null)
			{
					returnVector.add(temp);
			}
			br.close();
		}
		catch (IOException e)
		{

			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :getCommandOutputLines()",e.toString());
			return returnVector;

		}
		catch (Exception e)
		{
				writeToAgentAutoUpgradeLog("ERROR","ega_win2012_716_1I :getCommandOutputLines()",e.toString());
				return returnVector;
		}
		finally
		{
			try
			{
				if (br != null)
				{
					br.close();
				}

				if (runtime != null)
				{
					runtime = null;
				}

				if (process != null)
				{
					process = null;
				}
			}
			catch (Exception exception)
			{

			}
		}

		return returnVector;
	}

	/**
	 * Walks dirPath recursively and overwrites each file whose path ends with eg_btm.jar with
	 * lib/apm/Java/eg_btm.jar, except in directories whose path ends with "Java", which skips the
	 * source folder itself. The result is that of the last copy made directly in dirPath: true for
	 * an empty or unlistable directory, false for a non-empty one with no copy, and results of
	 * subdirectories are ignored.
	 */
	public boolean updateBTMJar(String dirPath){
		boolean retValue	= false;
		File fl				= new File(dirPath);
		File fileArr[]		= fl.listFiles( );

		if (fileArr == null || fileArr.length == 0) {
			return true;
		}
		for (int i = 0; i < fileArr.length; ++i) {
			String fileName = fileArr[i].getName();
			String tempPath = "";

			// A "/" is added only when dirPath lacks one, so "a/b" and "a/b/" both give
			// "a/b/name".
			if (dirPath != null && dirPath.endsWith("/")) {
				tempPath = dirPath + fileName;
			}
			else {
				tempPath = dirPath + "/" + fileName;
			}

			File absFile = new File(tempPath);
			if (absFile.isDirectory( )) {
				updateBTMJar(tempPath);
			}
			else if (absFile.isFile( )) {
				if (tempPath.endsWith("eg_btm.jar")) {
					if (dirPath != null && (!dirPath.endsWith("Java")) ) {
						System.out.println("tempPath --->> " + tempPath);
						retValue = EgInstallInfo.atomicFileCopy(egInstallDir + "/lib/apm/Java/eg_btm.jar", tempPath);
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * This method is used for performing
	 * any functionality required to be done
	 * after the upgrade is successfull
	 * AgentPackageInstaller class(see) will
	 * call postInstallProcessing method after the
	 * upgrade package is installed properly
	 * @return void
	 */
	public void postInstallProcessing(){

		// RunAgent.bat is patched before anything else, independent of the profiler and driver
		// steps.
		updateRunAgent();
		boolean btmStatus = getBTMEnableStatus();
		String upgradeMessage = "";
		// When the profiler is not active, the new profiler files go straight into bin and their
		// staging folder is removed. When it is active, they stay in bin\LatestNetBTM, because the
		// generated update_Profiler.bat copies from that folder later.
		if(!btmStatus){
			String lateseNETpath =egInstallDir + fileSeparator + "bin" + fileSeparator + "LatestNetBTM";

			copyFiles(lateseNETpath,egInstallDir + fileSeparator + "bin");
			File file = new File(lateseNETpath);
			if(file.exists()){
				deleteDir(file);
			}
		}else{
			createDotNetProfileUpdaterBatch();
			upgradeMessage = new StringBuffer(".NET application-level transaction tracing has been enabled on your system. To upgrade the .NET profiler used to trace transactions on your .NET-based web site // web application, run the ").append(egInstallDir).append("\\lib\\update_Profiler.bat").append(" command on the Profiler host, after you stop the target  web site for regular maintenance.   ").toString();
			writeToAgentAutoUpgradeLog("INFO","",upgradeMessage);
		}

		// The new driver files are copied into lib and lib\Synthetic only when no logon simulator
		// test is configured.
		boolean isLogonTestExist = copyLogonSimulatorFiles();
		if(!(isLogonTestExist)){
			copyFiles(egInstallDir + fileSeparator + "lib" + fileSeparator + "LatestChromeDriver",egInstallDir + fileSeparator + "lib");
			copyFiles(egInstallDir + fileSeparator + "lib" + fileSeparator + "\\Synthetic\\LatestChromeDriver",egInstallDir + fileSeparator +"lib\\Synthetic");
		}

		// manifest.txt must exist before the jar tool runs; executeCommand1 waits for each
		// command, so the tool has merged manifest.txt into eg_agent.jar's manifest before the
		// next line copies that jar to eg_agentmon.jar.
		updateManifest();
		executeCommand1(egInstallDir+"/jre/bin/jar -uvfm  "+egInstallDir+"/lib/eg_agent.jar "+egInstallDir+"/lib/manifest.txt");

		executeCommand1("cmd.exe /c "+"copy "+ "/y "+egInstallDir+"lib"+fileSeparator+"eg_agent.jar "+egInstallDir+"lib"+fileSeparator+"eg_agentmon.jar");

		writeToAgentAutoUpgradeLog("Upgrade","===> UpdateVersion.vbs===>",getCommandOutputLines("cscript " + com.eg.EgInstallInfo.getInstallDir() +"/lib/UpdateVersion.vbs").toString());

		writeToAgentAutoUpgradeLog("","writeToAgentAutoUpgradeLog","Going to delete the helper class");
		// Deleted last so that every earlier step has already run from this class.
		File file = new File(egInstallDir + "/ega_win2012_716_1I.class");
		if(file.exists()){
			file.delete();
		}
		writeToAgentAutoUpgradeLog("","writeToAgentAutoUpgradeLog","Helper class deleted successfully");
	}

	/**
	 * Writes lib/manifest.txt holding one Class-Path header that lists every .jar and .zip under
	 * agent/lib as ../agent/lib/... plus ngdbc.jar. For a.jar and sub/b.zip it writes "Class-Path:
	 * ../agent/lib/a.jar", a line break, then "  ../agent/lib/sub/b.zip ../agent/lib/ngdbc.jar".
	 * The leading space is the manifest continuation marker and the second is the separator.
	 */
	private void updateManifest(){
			String strName = "agent";
			String strAgentJarPath = "../" + strName + "/lib/";
			String strLib = egInstallDir + "/lib/";
			String strClassPath = "";

			OutputStreamWriter out = null;
			try {

				strClassPath = this.buildClassPath(strAgentJarPath,
                                egInstallDir + "/agent/lib/",
                                strClassPath).trim();                                 

				// trim() drops the "\r\n " that buildClassPath ends the last entry with, so a
				// space separates this name from that entry.
				strClassPath =  strClassPath+" ../agent/lib/ngdbc.jar";
				
				out = new OutputStreamWriter(new FileOutputStream(strLib +"manifest.txt"),"UTF-8");
				out.write("Class-Path: " + strClassPath + "\r\n");
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
			finally {
				try {
					if(out != null){
						out.close();
					}
				} catch (Exception e) {
				}
			}
	}

    /** Recursively go through the given folder and build
     *  the class path information of all the jar files
     * @param strFolder String - name of the folder to be listed
     */
    public String buildClassPath(String libFolderPath,String strFolder,String retValue)
    {
        // libFolderPath is the prefix written into the class path and strFolder is the directory
        // read from disk; both grow by the same subdirectory name on recursion. Each match appends
        // " prefix/name" plus CRLF and a space, so every later entry starts a manifest
        // continuation line. Entry order follows listFiles, which guarantees none.
        File root = new File(strFolder);
        File[] list = root.listFiles();

        if ((list != null)&&(list.length > 0)){
			for (int i = 0; i < list.length; i++)
			{
				if (list[i].isFile()){
					String fileName = list[i].getName();
					String fileNameAbs = list[i].getAbsolutePath();
					String lowerFileName = fileName.toLowerCase();
					if (lowerFileName.endsWith(".jar") || lowerFileName.endsWith(".zip")){
						String tempValue = libFolderPath;
						if (tempValue.endsWith("/")) {
							tempValue = tempValue+fileName;
						}else{
							tempValue = tempValue+"/"+fileName;
						}
						retValue = retValue + " " +tempValue + "\r\n ";
					}
				}
				//Check the directories
				else if (list[i].isDirectory()){
					String dirName = list[i].getName();
					if (dirName.endsWith("/")==false){
						dirName = dirName+"/";
					}
					retValue = buildClassPath(libFolderPath+dirName, strFolder+dirName, retValue);
				}
			}
		}
		return retValue;
    }

	/**
	 * Replaces every non-overlapping occurrence left to right; for example replace("aaa","aa","b")
	 * gives "ba". A null argument, an empty search string or no match returns orig unchanged. The
	 * capacity guess allows 16 growths, and StringBuilder enlarges itself beyond that.
	 */
	public String replace(String orig, String srchString, String replString) {
        if (orig == null || srchString == null || (srchString.length() == 0) || replString == null) {
            return orig;
        }

        String src = orig;
        int srchStringLength = srchString.length();
        int replStringLength = replString.length();

        int i = 0;
        int offset = src.indexOf(srchString, i);
        if (offset < 0) {
            return orig;
        }

        int diff = replStringLength - srchStringLength;
        if (diff < 0) {
            diff = 0;
        }

        int newLength = orig.length() + (diff * 16);
        StringBuilder dest = new StringBuilder(newLength);
        while (offset >= 0) {
            dest.append(orig.substring(i, offset)).append(replString);

            i = offset + srchStringLength;
            offset = src.indexOf(srchString, i);
        }

        dest.append(orig.substring(i, orig.length()));

        return dest.toString();
    }

	/**
	 * Copies a directory tree, creating target subdirectories and overwriting existing target
	 * files. A file that fails is logged and skipped, and copying goes on, so true does not mean
	 * every file arrived. A missing or empty source directory returns true with nothing copied.
	 */
	public boolean copyFiles(String fromDirectory,String toDirectory){
		try{
			File[] fileList = new File(fromDirectory).listFiles( );
			if(fileList==null || fileList.length <=0){
				return true;
			}
			for(int i = 0; i < fileList.length; i++){
				writeToAgentAutoUpgradeLog("","","--------------------");
				if(fileList[i].isDirectory()){
					String newDirName = toDirectory + fileSeparator + fileList[i].getName();
					createDirIfNeeded(newDirName);

					copyFiles(fromDirectory + fileSeparator + fileList[i].getName(),toDirectory + fileSeparator + fileList[i].getName());

				}else{
					BufferedInputStream inputStream = null;
					BufferedOutputStream outputStream = null;
					try{
						File file = new File(toDirectory + fileSeparator + fileList[i].getName());
						writeToAgentAutoUpgradeLog("","",toDirectory + fileSeparator + fileList[i].getName());

						if(!file.exists()){
							file.createNewFile();
						}
						// The source is opened first, so a source that cannot be read leaves the target as it was.
						inputStream = new BufferedInputStream(new FileInputStream(fromDirectory +fileSeparator + fileList[i].getName()));

						outputStream = new BufferedOutputStream(new FileOutputStream(file));

						byte[] buffer = new byte[1024];
						int read=0;
						while((read=inputStream.read(buffer,0,buffer.length))!=-1)
						{
							outputStream.write(buffer,0,read);
						}
						outputStream.flush();
						outputStream.close();
						inputStream.close();
						writeToAgentAutoUpgradeLog("","",toDirectory + fileSeparator + fileList[i].getName() +" has been copied");

					}catch(Exception e){
						writeToAgentAutoUpgradeLog("Error","",e.getMessage());
						try {
							if (outputStream != null) {
								outputStream.close();
							}
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (Exception ex) {
						}
					}
				}
			}
			return true;
		}catch(Exception e){
			writeToAgentAutoUpgradeLog("Error","",e.getMessage());
			return false;
		}
	}

	/**
	 * java -version writes its banner to standard error, so that stream is read; a line such as
	 * "Java HotSpot(TM) 64-Bit Server VM" gives "64bit", and any other output or any exception
	 * gives "32bit".
	 */
	public String getOSInfo(){
		String version = "32bit";
		Runtime r = null;
		Process proc = null;
		BufferedReader rd = null;
		try{
			 r = Runtime.getRuntime();
			 String cmd = "cmd.exe /c " + egInstallDir + "/jre/bin/java -version";
			 proc = r.exec(cmd);
			 rd = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			String output = null;
			while((output = rd.readLine())!=null){
				if(output.startsWith("Java HotSpot")&&output.indexOf("64-Bit")>-1){
					version = "64bit";
					break;
				}
			}
		}catch(Exception e){
			return "32bit";
		}
		finally{
			try{
				if(rd != null){
					rd.close();
				}
				if(proc!= null){
					proc = null;
				}
				if(r!= null){
					r = null;
				}
			}catch(Exception e){

			}
		}
		return version;
	}

	/**
	 * Returns true at once when the path exists, even as a plain file; otherwise returns the
	 * mkdirs result.
	 */
	public boolean createDirIfNeeded(String inDirName){

		File dir = new File(inDirName);

		if (!dir.exists())
		{
			return dir.mkdirs();
		}else{
			return true;
		}
	}

	/**
	 * Deletes children depth-first and stops at the first failure, returning false and leaving the
	 * rest in place.
	 */
	public boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Failures are only logged, so callers such as postInstallProcessing carry on with later steps
	 * whatever the exit value.
	 */
	private void executeCommand1(String command){
		Runtime r = null;
		Process proc = null;
		try{
			r = Runtime.getRuntime();
			proc = r.exec(command);
			// The command is waited for, so the next step sees its result
			int exitVal = proc.waitFor();
			writeToAgentAutoUpgradeLog("INFO","exit value ",exitVal+"");
			if (exitVal != 0){
			   writeToAgentAutoUpgradeLog("","","Unable to execute the command "+command);
			   return ;
			}
		}catch(IOException ioe){
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_716_1I:executeCommand1()", ioe.toString());
			return;
		}
		catch(Exception ioe){
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_716_1I:executeCommand1()", ioe.toString());
			return;
		}
	}
	
	/**
	 * True only when the script's output holds both exact lines, compared after trimming and
	 * ignoring case; one without the other, or any exception, gives false.
	 */
	public boolean getBTMEnableStatus() {
		boolean data = false;
		try {
			writeToAgentAutoUpgradeLog("Upgrade","getBTMEnableStatus===>", "");
			ArrayList listToReturn = getCommandOutputLines("cscript " + com.eg.EgInstallInfo.getInstallDir() +"/lib/ReadRegister.vbs");
			writeToAgentAutoUpgradeLog("Upgrade","getPid() ===> Return pidVal ===>",listToReturn.toString());
			if (listToReturn == null) {
					return false;
			}
			int cnt = listToReturn.size( );
			boolean isProfilerExec = false;
			boolean isProfilerEnable = false;
			for (int i = 0; i < cnt; i++) {
				String tStr = (String) listToReturn.get(i);
				if (tStr != null) {
					tStr = tStr.trim();
					if( tStr.equalsIgnoreCase("COR_PROFILER={947734AF-7AE7-41DD-BAE5-5EA8E4AE89BB}")){
						isProfilerExec = true;
					}
					if(tStr.equalsIgnoreCase("COR_ENABLE_PROFILING=1")){
						isProfilerEnable = true;
					}
				}
			}
			if(isProfilerEnable && isProfilerExec) {
				data = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}	
	
	public void createDotNetProfileUpdaterBatch(){
		try{
			if(!(new File(egInstallDir + "\\lib\\update_Profiler.bat")).exists()){
				ArrayList list = new ArrayList();
				list.add("@set EGURKHA_INSTALL_DIR="+egInstallDir);
				list.add("");
				list.add("@echo off");
				list.add("SETLOCAL");
				list.add("set /P CH=[Have you stopped the target web site? Do you wish to proceed further? (Yes/No) ] ?");
				// /I makes the comparison ignore case, so only an answer of "no" stops; "yes", "y"
				// or any other text proceeds.
				list.add("if /I \"%CH%\"==\"No\" goto End");
				list.add("call uninstall_Profiler.bat ");
				list.add(new StringBuffer("copy ").append(egInstallDir).append("bin\\LatestNetBTM\\*.bat ").append(egInstallDir).append("lib\\ /Y").toString());
				list.add(new StringBuffer("del ").append(egInstallDir).append("bin\\LatestNetBTM\\*.bat  /Q").toString());
				list.add(new StringBuffer("del ").append(egInstallDir).append("bin\\eGCLRMonitor_x64.dll /Q").toString());
				list.add(new StringBuffer("del ").append(egInstallDir).append("bin\\eGCLRMonitor_x86.dll /q").toString());
				list.add(new StringBuffer("del ").append(egInstallDir).append("bin\\eGHelperAssembly_x64.dll /Q").toString());
				list.add(new StringBuffer("del ").append(egInstallDir).append("bin\\eGHelperAssembly_x86.dll /q").toString());
				list.add(new StringBuffer("del ").append(egInstallDir).append("bin\\eGHelperAssembly.dll /q").toString());
				list.add(new StringBuffer("del ").append(egInstallDir).append("bin\\LogManager_x64.dll /Q").toString());
				list.add(new StringBuffer("del ").append(egInstallDir).append("bin\\LogManager_x86.dll /Q").toString());
				list.add(new StringBuffer("xcopy ").append(egInstallDir).append("bin\\LatestNetBTM\\*.* ").append(egInstallDir).append("\\bin\\ /S /Y").toString());
				list.add("call SetupDotNetProfiler.bat ");
				list.add(":End  ");
				list.add("echo.");
				list.add("@pause");
				list.add("ENDLOCAL");
				store(new StringBuffer(egInstallDir).append("\\lib\\update_Profiler.bat").toString(),list);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Copies no files itself: it reads agent\config\eg_agents.ini and returns true if any line
	 * starts with one of six logon simulator test prefixes. A missing file or any error gives
	 * false.
	 */
	public boolean copyLogonSimulatorFiles(){
	  boolean isLogonTestExist = false;
	  try{
		ArrayList listToReturn = readFile(egInstallDir + "agent\\config\\eg_agents.ini");
		if(listToReturn != null && listToReturn.size()>0) {
			for (int i = 0; i < listToReturn.size(); i++) {
				 String line = (String)listToReturn.get(i);
				 if(line != null && (line.startsWith("CtxXcXALogonSimTest:") || line.startsWith("HrznLogonSimTest:") || line.startsWith("AWSLogonSimTest:") || line.startsWith("XchgLogonSimTest:") || line.startsWith("GenericLogonSimTest:") || line.startsWith("HrznWLogonSimTest:") )){
				    isLogonTestExist = true;
					break;
				 }
			}
		}
	  }
	   catch(Exception ex){

	   }
	   return isLogonTestExist;
	}
	
	/**
	 * Inserts the full lib\jconn4d.jar path before "jconn2d.jar;" on lines starting with "set
	 * classpath=" in that exact case. A line that already mentions jconn4d.jar is left alone, so a
	 * second run changes nothing. The file is rewritten whenever it has lines, even unchanged, and
	 * loses its empty lines through readFile.
	 */
	public void updateRunAgent() {
		String runAgentFilePath = egInstallDir + "\\lib\\RunAgent.bat";
		ArrayList listToReturn = readFile(runAgentFilePath);
		ArrayList updatedList = new ArrayList();
		if(listToReturn != null && listToReturn.size()>0) {
			boolean isModified = false;
			for (int i = 0; i < listToReturn.size(); i++) {
				String line = (String)listToReturn.get(i);
				if ( line != null && line.startsWith("set classpath=") && line.indexOf("jconn4d.jar") == -1) {
					if (line.indexOf("jconn2d.jar;") > -1) {
						String prefixString = line.substring(0, line.indexOf("jconn2d.jar;"));
						String appendString = line.substring(line.indexOf("jconn2d.jar;"));
						// Puts the full jconn4d.jar path directly before jconn2d.jar. For example,
						// "set classpath=a;jconn2d.jar;b" becomes "set
						// classpath=a;<dir>\lib\jconn4d.jar;jconn2d.jar;b".
						line = prefixString + egInstallDir + "\\lib\\jconn4d.jar;" + appendString;
						isModified = true;
					}
				}
				updatedList.add(line);
			}
			store(runAgentFilePath, updatedList);
		}
	}
	
}
