/*
 * Keeps one ConnectionPool per credential key in a static map, hands out connections through
 * createConnection and takes them back through surrenderConnection. Each borrowed connection must
 * be returned with surrenderConnection using the same credential, because a pool's count only
 * falls when an invalid connection is returned or purged. Creation runs under a single global
 * lock, so logins for all hosts are serialized; surrender uses a second lock and briefly takes the
 * creation lock to change the count. The credential type string chooses among three connection
 * classes.
 */
package com.talrazo.probe.veeam.connection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.commvault.connection.CommvaultConnection;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VeeamConnectionHolder
{
	/**
	 * Keyed by type, host, user and password joined with underscores, and shared by all threads.
	 */
	private static final ConcurrentHashMap<String,ConnectionPool> VEEAM_CONNECTION = new ConcurrentHashMap<String,ConnectionPool>();
	private static final long CONNECTION_TIME = TimeUnit.MINUTES.toMillis(10);
	/**
	 * Caps connectionsCreated for each pool in createConnection.
	 */
	private static  final long CONNECTION_LIMIT = 10;
	private static Lock creationConnectionLock = new ReentrantLock();
	private static Lock surrenderConnectionLock = new ReentrantLock();
	
	public static VeeamConnection createConnection(VeeamCredential veeamCredentials) throws NoRouteToHostException, SocketTimeoutException,InvalidLoginException,LoginExceedException,Exception
	{
		try
		{
		creationConnectionLock.lock();
		// Example: type VEEAM_AZURE_CREDENTIAL, host h1, user u and password p give
		// "VEEAM_AZURE_CREDENTIAL_h1_u_p"; a change in any part selects a separate pool.
		String credentialKey = veeamCredentials.getCredentialType()+"_"+veeamCredentials.getHostName() +"_"+ veeamCredentials.getUserName() +"_"+ veeamCredentials.getPassword();
		ConnectionPool veeamConnectionPool = VEEAM_CONNECTION.get(credentialKey);
		// Purging first lowers the count for expired idle connections, so the limit check below
		// can create replacements; a null pool is a no-op.
		purgeDormantConnections(veeamConnectionPool,veeamCredentials.getHostName());
		VeeamConnection veeamConnection = null;
		if(veeamConnectionPool==null)
		{
			veeamConnectionPool = new ConnectionPool();
		EUMLog.log("VEEAM", "CREATING NEW CONNECTION POOL - Host:"+veeamCredentials.getHostName()+ " - Username:" +veeamCredentials.getUserName());
			try
			{
			VEEAM_CONNECTION.put(credentialKey,veeamConnectionPool);
			}
			catch(Exception e)
			{
		EUMLog.log("VEEAM", "CREATING NEW CONNECTION POOL -Exception while creating new connection pool - Host:"+veeamCredentials.getHostName()+ " - Username:" +veeamCredentials.getUserName());
				e.printStackTrace();
			}
		}
		// Waits up to 500 ms for an idle connection while holding the creation lock, so other
		// callers wait behind this poll.
		veeamConnection = veeamConnectionPool.connectionPool.poll(500, TimeUnit.MILLISECONDS);
		// A new connection is made only when none was idle and fewer than ten exist. With ten
		// created and none returned within 500 ms, the method returns null.
		if(veeamConnection == null && veeamConnectionPool.connectionsCreated<CONNECTION_LIMIT)
		{
			long timeBeforeConnectionCreation =  System.currentTimeMillis();
			// The type string is matched exactly and is case-sensitive. Each constructor logs in,
			// so a failed login throws before the count below is incremented.
			if(veeamCredentials.getCredentialType().equals("VEEAM_ENTERPRISE_CREDENTIAL")) {
				veeamConnection = new VeeamEnterpriseConnection(veeamCredentials.getHostName(), veeamCredentials.getPort(),veeamCredentials.getUserName(),veeamCredentials.getPassword());
			}else if(veeamCredentials.getCredentialType().equals("VEEAM_AZURE_CREDENTIAL")){
				veeamConnection = new VeeamAzureConnection(veeamCredentials.getHostName(), veeamCredentials.getPort(),veeamCredentials.getUserName(),veeamCredentials.getPassword());
			}else if(veeamCredentials.getCredentialType().equals("COMMVAULT_CREDENTIAL")) {
				veeamConnection = new CommvaultConnection(veeamCredentials.getHostName(), veeamCredentials.getPort(),veeamCredentials.getUserName(),veeamCredentials.getPassword());
			}
			veeamConnectionPool.connectionsCreated++;
		EUMLog.log("VEEAM", "CONNECTION ADDED IN POOL - Host:"+veeamCredentials.getHostName()+ " - Username:" +veeamCredentials.getUserName()+" - connectionpool count="+veeamConnectionPool.connectionsCreated+" --- timeTaken = "+(System.currentTimeMillis()-timeBeforeConnectionCreation) + " ms");
		}
		if(veeamConnection == null)
		{
			return null;
		}
		return veeamConnection;
		}
		catch(NoRouteToHostException exception)
		{
			EUMLog.log("VEEAM","veeamConnection - HOST UNREACHABLE - VEEEAM HOSTNAME:"+veeamCredentials.getHostName());
			throw exception;
		}
		catch(SocketTimeoutException exception)
		{
			EUMLog.log("VEEAM","veeamConnection - SOCKET TIMEOUT - VEEEAM HOSTNAME:"+veeamCredentials.getHostName());
			throw exception;
		}
		catch(LoginExceedException exception)
		{
			EUMLog.log("VEEAM","veeamConnection - LOGIN EXCEEDS - VEEEAM HOSTNAME:"+veeamCredentials.getHostName());
			throw exception;

		}
		catch(InvalidLoginException exception)
		{
			EUMLog.log("VEEAM","veeamConnection - INVALID LOGIN - VEEEAM HOSTNAME:"+veeamCredentials.getHostName());
			throw exception;

		}
		catch(Exception exception)
		{
			EUMLog.log("VEEAM","veeamConnection - Exception while creating connection for VEEEAM HOSTNAME:"+veeamCredentials.getHostName()+"\nException : "+exception.getStackTrace());
			throw exception;
		}
		finally {
			creationConnectionLock.unlock();
		}
		
	}
	
	/**
	 * Valid connections go back into the idle queue. Expired ones are dropped by decrementing the
	 * count under the creation lock, because createConnection reads and changes that count under
	 * that lock. The pool for the key must already exist; any exception is logged, not thrown.
	 */
	public static void surrenderConnection(VeeamConnection veeamConnection,VeeamCredential veeamCredentials)
	{
		try
		{
			surrenderConnectionLock.lock();
			String credentialKey = veeamCredentials.getCredentialType()+"_"+veeamCredentials.getHostName() +"_"+ veeamCredentials.getUserName() +"_"+ veeamCredentials.getPassword();
			ConnectionPool veeamConnectionPool = VEEAM_CONNECTION.get(credentialKey);
			if(veeamConnection.isValid())
			{
				// put blocks while the queue is full.
				veeamConnectionPool.connectionPool.put(veeamConnection);
				EUMLog.log("VEEAM","veeamConnection - VEEEAM HOSTNAME:"+veeamCredentials.getHostName()+" - Submitted connectionCount="+veeamConnectionPool.connectionsCreated+"---"+System.nanoTime());
			}
			else
			{
				creationConnectionLock.lock();
				try
				{
					veeamConnectionPool.connectionsCreated--;
				}
				finally
				{
					creationConnectionLock.unlock();
				}
			}
		}
		catch(Exception e) {
			EUMLog.log("VEEAM","veeamConnection - Exception while surrendering connection VEEEAM HOSTNAME:"+veeamCredentials.getHostName()+e);
			e.printStackTrace();
		}
		finally {
			surrenderConnectionLock.unlock();
		}
	}
	/**
	 * Works in two passes: it collects invalid connections first and then removes each one. The
	 * count falls only when remove succeeds, so a connection that another thread has already taken
	 * is not subtracted. It runs only from createConnection, while the creation lock is held.
	 */
	private static void purgeDormantConnections(ConnectionPool veeamConnectionPool,String host)
	{
		if(veeamConnectionPool != null)
		{
			try
			{
			Iterator veeamConnectionPoolIterator = veeamConnectionPool.connectionPool.iterator();
			ArrayList<VeeamConnection> connectionsToRemove = new ArrayList<>();
			while(veeamConnectionPoolIterator.hasNext())
			{
				VeeamConnection veeamConnection = (VeeamConnection) veeamConnectionPoolIterator.next();
				if(!veeamConnection.isValid())
				{
					connectionsToRemove.add(veeamConnection);
				}
			}
			EUMLog.log("VEEAM","veeamConnection - no of connections to purge = "+ connectionsToRemove.size()+" VEEEAM HOSTNAME: "+host);
			if(connectionsToRemove.size()>0)
			{
				for(VeeamConnection veeamConnection : connectionsToRemove)
				{
					if(veeamConnectionPool.connectionPool.remove(veeamConnection))
					{
						veeamConnectionPool.connectionsCreated--;
						EUMLog.log("VEEAM","veeamConnection - Removed old connection and current connection count="+veeamConnectionPool.connectionsCreated);
					}
				}
			}
			}
			catch(Exception e)
			{
				EUMLog.log("VEEAM","veeamConnection - VEEEAM HOSTNAME: "+host+"\nExceptions in purge connections method"+ e);
				e.printStackTrace();
			}
		}
	}


}
