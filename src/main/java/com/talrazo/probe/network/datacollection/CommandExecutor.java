/*
 * Declares a set of operations whose implementations are not part of this interface. Most of them
 * return an int, one patch call returns a String and the rest return nothing. Each implementation
 * decides how the calls are carried out and what their results mean.
 */
package com.talrazo.probe.network.datacollection;

public interface CommandExecutor {

    public int startOpManager();
    
    public int stopOpManager();
    
    public int restoreConfiguration(String dbName);
    
    public int getConfiguratonBackup();
    
    public int initDB();
    
    public int startPgSQL();
    
    public int stopPgSQL();
    
    public int killPgSQL();
    
    public int changeWebServerPort();
    
    public String executePatchFile(String patchPath, String fileName, String[] options);
    
    public int reinitOPMDB();
    
    public void enableHttps ();
    
    public void modifyJREpathInEnvFiles(boolean isModified, String oldPath);
    
    public void decrypt();
    
	public void killNetworkProcesses(String processNames);
}
