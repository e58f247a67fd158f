/*
 * Turns a nested command description (protocol name, then operation name, then an ordered list of
 * CLI command objects) into request maps for creating, cloning, editing and deleting device
 * templates, and hands them to the instance's NCMAPIClient. The add and clone paths resolve vendor
 * and personality ids first and then build one protocol entry per input protocol; clone also
 * points at an existing template by id. The edit path fetches the stored template's details, diffs
 * them against the input, and produces a sorted list of add, edit and delete instructions. Many
 * request shapes depend on the shared flag NetworkObjectHolder.isOPMVersion1285, which is read on
 * every call.
 */
package com.talrazo.probe.ncm.util;

import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance methods share one client created in the constructor, while the static helpers only
 * build request fragments and need no client.
 */
public class NCMDeviceTemplatesUtil {
	
	/**
	 * Used for template id and detail lookups and for the final add, edit, clone and delete
	 * requests.
	 */
	private NCMAPIClient ncmClient = null;
	
	public NCMDeviceTemplatesUtil() {
		ncmClient = new NCMAPIClient("[NCMTemplatesUtil - API] : ");
	}
	
	/**
	 * With the flag off, the name is returned untouched. With it on, the third space-separated
	 * word is dropped and the rest is rejoined with spaces: "Backup Running Configuration" becomes
	 * "Backup Running", "A B C D" becomes "A B D", and a two-word name passes through unchanged.
	 * With the flag on, a failure such as a null name is logged and an empty string is returned.
	 */
	public static String getGroupName(String groupName) {
		String validGroupName = "";
		try {
			if(NetworkObjectHolder.isOPMVersion1285 == false) {
				return groupName;
			}
			List<String> groupNameList = new ArrayList<>(Arrays.asList(groupName.split(" ")));
			if(groupNameList.size() > 2) {
				groupNameList.remove(2);
			}
			validGroupName = String.join(" ", groupNameList);
		 }catch (Exception e) {
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in getGroupName\n"+e.toString(),e);
		}
		return validGroupName;
	}
	
	/**
	 * Applies the same word-dropping as getGroupName, but always, and joins with underscores:
	 * "Backup Running Configuration" gives "Backup_Running" and "Backup Startup" gives
	 * "Backup_Startup". Unlike getGroupName, failures are logged and rethrown, so the callers' own
	 * catch blocks see them.
	 */
	public static String getOperationTypeFromName(String operationName) {
		String operationType = "";
		try {
			List<String> operationTypeList = new ArrayList<>(Arrays.asList(operationName.split(" ")));
			if(operationTypeList.size() > 2) {
				operationTypeList.remove(2);
			}
			operationType = String.join("_", operationTypeList);
		} catch (Exception e) {
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in getOperationTypeFromName\n"+e.toString(),e);
			throw e;
		}
		return operationType;
	}
	
	/**
	 * Builds one add-an-operation instruction. Group name and operation type derive from
	 * operationName, and every command listed under that name in commandObjFromNcm becomes a
	 * command entry through constructAddEditCommandWMSObject, in input order. devProtIds is left
	 * out when null, which is how the add-protocol path calls it. Errors are logged and rethrown,
	 * so one bad operation aborts the caller's whole build.
	 */
	public static JSONObject constructAddOperationWMSObject(JSONObject commandObjFromNcm, String operationName, String devProtIds, String protocol) throws Exception {
		JSONObject addOperationObj = new JSONObject();
		try {
			// add new operation
			addOperationObj.put("operation", "add");
			addOperationObj.put("operatedOn", "operationBlock");
			addOperationObj.put("groupName", getGroupName(operationName));
			//operation type - eg : Backup_Running etc
			addOperationObj.put("operationType", getOperationTypeFromName(operationName));
			if(devProtIds != null) {
				addOperationObj.put("deviceProtocolId", devProtIds);
			}
			if(NetworkObjectHolder.isOPMVersion1285) {
				// operType is the second word, for example "Running" from "Backup Running
				// Configuration"; a one-word name throws here.
				addOperationObj.put("operType", operationName.split(" ")[1]);
			}
			JSONArray commands = new JSONArray();
			
			// getJSONArray throws if operationName is not a key of commandObjFromNcm or its value
			// is not an array.
			JSONArray commandList = commandObjFromNcm.getJSONArray(operationName);
			for(int j = 0; j < commandList.length(); j++) {
				JSONObject cliCommandFromUser = commandList.getJSONObject(j);
				JSONObject cliCommandObj = constructAddEditCommandWMSObject(cliCommandFromUser, protocol);
				commands.put(cliCommandObj);
			}
			
			addOperationObj.put("commands", commands);
		 } catch (Exception e) {
			 NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in constructAddOperationWMSObject\n" + e.toString(), e);
			 throw e;
		 }
		 return addOperationObj;
	}
	
	/**
	 * Maps one input command into the request shape. clicommand, cliRequestTimeout and prompt are
	 * copied as strings under new keys, and messageSuffix is wrapped as "${...}", so "Foo" becomes
	 * "${Foo}". Any exception is logged and swallowed, so the caller gets whatever keys were set
	 * before the failing read; a missing prompt, for example, leaves only command and timeout.
	 */
	public static JSONObject constructAddEditCommandWMSObject(JSONObject commandListObjFromNcm, String protocol) {
		JSONObject commandObj = new JSONObject();
		try {
			commandObj.put("command", commandListObjFromNcm.getString("clicommand"));//get command
			commandObj.put("timeout", commandListObjFromNcm.getString("cliRequestTimeout"));//get cliRequestTimeout
			commandObj.put("prompt", commandListObjFromNcm.getString("prompt"));//get prompt
			
			// blank values for add operation
			commandObj.put("responseparserId", "");
			commandObj.put("parserCommandName", "");
			commandObj.put("sequenceId", "");
			commandObj.put("errorcode", "");
			// The protocol only has to contain TFTP or SCP somewhere, so "SSH - TFTP/TELNET -
			// TFTP" and "SCP" both get a blank value and taskHandling is not even read; other
			// protocols must have that key. A null protocol throws here and, being caught, leaves
			// the object without taskhandling and the two keys after it.
			commandObj.put("taskhandling", (protocol.matches(".*(TFTP|SCP).*")) ? "" : commandListObjFromNcm.getString("taskHandling"));//get taskHandling
			
			commandObj.put("promptActionId", commandListObjFromNcm.getString("promptActionId"));//get promptActionId
			commandObj.put("messageSuffix", "${"+commandListObjFromNcm.getString("messageSuffix")+"}");//get messageSuffix
			
		} catch(Exception e){
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in constructAddEditCommandWMSObject\n"+e.toString(),e);
		}
		return commandObj;
	}
	
	/**
	 * Diffs the stored template, fetched by id, against the input commands and returns two
	 * entries: protocolCommands, a JSON array string of instructions, and DEVICETEMPLATEID.
	 * Protocols are walked from the stored side, and each one is deleted or diffed operation by
	 * operation; input protocols never matched are added at the end. Any exception, including a
	 * missing key in the stored details, is logged and leaves the returned map empty.
	 */
	public Map<String,String> getEditNCMDeviceTemplateConfiguration(String templateId,  JSONObject commandObj){
		Map<String,String> configuration = new HashMap<>();
		try {
			
			// Collects every add, edit and delete instruction across all protocols; the list is
			// sorted before it is serialised.
			List<JSONObject> protocolCommands = new ArrayList<>();
			
			JSONObject templateDetail = ncmClient.getNCMTemplateDetailsForEdit(templateId);
			// Every stored protocol needs an entry here and in protocolToExecGroupInfo, or the
			// reads below throw and the whole diff is abandoned.
			JSONObject devProtocolIdObj = templateDetail.getJSONObject("devProtId");
			JSONObject protocolToExecGroupInfo = templateDetail.getJSONObject("protocolToExecGroupInfo");
			templateDetail.getJSONObject("rec_spec_details");
			// Starts with every input protocol name; each name matched by a stored protocol is
			// removed, so whatever remains after the loop is new and gets an add-protocol
			// instruction.
			ArrayList<String> protocolList = NCMUtil.getKeyListFromJsonObject(commandObj);//protocol list from NCM
			JSONObject protocolCombinations = templateDetail.getJSONObject("protocolCombinations");
			Iterator<String> commandItr = protocolCombinations.keys();
			while(commandItr.hasNext()) {
				String protocolOpm = commandItr.next();//protocol name from OPM; any TFTP protocol is named SSH - TFTP/TELNET - TFTP in NCM
				// Any stored name containing TFTP is looked up in the input under the single
				// combined TFTP name.
				String protocolNcm = protocolOpm.contains("TFTP") ? "SSH - TFTP/TELNET - TFTP" : protocolOpm;
				// This id is read before the match check, so even protocols about to be deleted
				// need it; it is also sent with operation deletes and adds under this protocol.
				String devProtIds = devProtocolIdObj.getString(protocolOpm);

				if(commandObj.has(protocolNcm)) { //protocol exists
					// List.remove(Object) removes only the first equal name and does nothing if
					// the name is already gone.
					protocolList.remove(protocolNcm);
					JSONObject commandObjFromOpm = protocolCombinations.getJSONObject(protocolOpm);
					JSONObject commandObjFromNcm = commandObj.getJSONObject(protocolNcm);
					
					// Like protocolList, this input operation list shrinks as stored operations
					// are matched; what is left becomes add-operation instructions.
					List<String> availableOperationsFromOpm = NCMUtil.getKeyListFromJsonObject(commandObjFromOpm);
					List<String> availableOperationsFromNcm = NCMUtil.getKeyListFromJsonObject(commandObjFromNcm);
					
					for(int i =0 ; i< availableOperationsFromOpm.size();i++) {//look for operations to be edited or deleted
						String operationName = availableOperationsFromOpm.get(i);
						
						//executionGroupId of the group , for the given protocol, which will be used for delete and edit operations of the the commands
						JSONObject execGroupInfo = protocolToExecGroupInfo.getJSONObject(protocolOpm);
						// This is looked up for every stored operation, even ones about to be
						// deleted, so each needs an integer entry in this protocol's exec-group
						// info; it is sent as a string.
						String executionGroupId = String.valueOf(execGroupInfo.getInt(operationName));
						
						if(commandObjFromNcm.has(operationName)) { //operation exists in NCM also
							availableOperationsFromNcm.remove(operationName);
							
							JSONArray commandListFromNcm = commandObjFromNcm.getJSONArray(operationName);
							JSONArray commandListFromOpm = commandObjFromOpm.getJSONArray(operationName);
							
							// Commands are paired by position, not by content: index 0 with 0, 1
							// with 1, and so on. After the loop, counter equals the shorter list's
							// length, so 3 stored and 5 input commands leave counter at 3.
							int counter = 0;
							while( (counter < commandListFromOpm.length()) && (counter < commandListFromNcm.length()) ) { //look for common commands to be edited
								// Each side is flattened to value-value-value text, and two
								// commands count as unchanged only if the strings match exactly.
								StringBuilder commandDetailsStrFromOpm =  new StringBuilder();
								StringBuilder commandDetailsStrFromNcm =  new StringBuilder();
								
								JSONObject commandListObjFromOpm = commandListFromOpm.getJSONObject(counter);
								JSONObject commandListObjFromNcm = commandListFromNcm.getJSONObject(counter);
								counter++;
								
								// With the flag on, the stored side names some fields differently
								// (command, taskhandling); the input side always uses clicommand
								// and taskHandling.
								String commandKey = NetworkObjectHolder.isOPMVersion1285 ? "command" : "clicommand";
								commandDetailsStrFromOpm.append(commandListObjFromOpm.getString(commandKey)).append("-");
								commandDetailsStrFromNcm.append(commandListObjFromNcm.getString("clicommand")).append("-");
								
								// The stored timeout is read as a number and the input one as a
								// string, but both are appended as text, so 20000 and "20000"
								// compare equal.
								commandDetailsStrFromOpm.append(commandListObjFromOpm.getLong("cliRequestTimeout")).append("-");
								commandDetailsStrFromNcm.append(commandListObjFromNcm.getString("cliRequestTimeout")).append("-");
								
								commandDetailsStrFromOpm.append(commandListObjFromOpm.getString("prompt")).append("-");
								commandDetailsStrFromNcm.append(commandListObjFromNcm.getString("prompt")).append("-");
								
								String taskHandlingKey = NetworkObjectHolder.isOPMVersion1285 ? "taskhandling" : "taskHandling";
								// In the same way, a stored boolean true appends as "true" and
								// matches an input string "true".
								commandDetailsStrFromOpm.append(commandListObjFromOpm.getBoolean(taskHandlingKey)).append("-");
								commandDetailsStrFromNcm.append(commandListObjFromNcm.getString("taskHandling")).append("-");
								
								commandDetailsStrFromOpm.append(commandListObjFromOpm.getString("promptActionId")).append("-");
								commandDetailsStrFromNcm.append(commandListObjFromNcm.getString("promptActionId")).append("-");
								
								String messageSuffixFromOPM = commandListObjFromOpm.getString("messageSuffix");
								// With the flag on, a stored suffix of the form ${Name} is cut to
								// Name so it can match the input's bare name. If there is no
								// match, or the flag is off, the value is compared as it is.
								if(NetworkObjectHolder.isOPMVersion1285) {
									Pattern pattern = Pattern.compile("\\$\\{(\\w+)}");
									Matcher matcher = pattern.matcher(messageSuffixFromOPM);	
									if (matcher.find()) {
										messageSuffixFromOPM = matcher.group(1);
									}
								}
								commandDetailsStrFromOpm.append(messageSuffixFromOPM);
								commandDetailsStrFromNcm.append(commandListObjFromNcm.getString("messageSuffix"));
								
								String cmdDetailsFromOpm =  commandDetailsStrFromOpm.toString();
								String cmdDetailsFromNcm =  commandDetailsStrFromNcm.toString();
								
								// Any difference produces an edit for the whole command. The new
								// values come from the input, while recordId and interactionId
								// come from the stored command so the request targets the existing
								// record.
								if(!cmdDetailsFromOpm.equals(cmdDetailsFromNcm)) {//check for diff -> cmd details from opm and ncm
									NCMLogger.log("[NCMDeviceTemplatesUtil] : change in command - FromNCM : "+cmdDetailsFromNcm+" | fromOPM : "+cmdDetailsFromOpm);
									String recId = commandListObjFromOpm.getString("recordId");
									String interactionId = commandListObjFromOpm.getString("interactionId");
									
									//construct WMS object for editing the command - common sub object
									JSONObject editCommandObj =  constructAddEditCommandWMSObject(commandListObjFromNcm,protocolOpm);
									
									//construct WMS object for editing the command
									JSONObject editObj = new JSONObject();
									editObj.put("operation", "edit");
									editObj.put("operatedOn", "command");
									
									editObj.put("commands", new JSONArray().put(editCommandObj));
									editObj.put("executionGroupId", executionGroupId);
									editObj.put("recordId", recId);
									editObj.put("interactionId", interactionId);
									
									protocolCommands.add(editObj);
								}
								
							}
							
							// Input commands beyond the shared length are new, and each becomes
							// its own add instruction carrying the input's integer sequence as
							// sequenceId. With 3 stored and 5 input commands, indexes 3 and 4 are
							// added.
							if(commandListFromNcm.length() > counter){ //look for list of commands to be added
								for(int cliCmdIdx = counter; cliCmdIdx < commandListFromNcm.length(); cliCmdIdx++) {
									JSONObject commandListObjFromNcm = commandListFromNcm.getJSONObject(cliCmdIdx);
									
									Integer seqId = commandListObjFromNcm.getInt("sequence");
									JSONObject cliCommandObj = constructAddEditCommandWMSObject(commandListObjFromNcm, protocolOpm);
									
									JSONObject addCliCommandObj = new JSONObject();
									addCliCommandObj.put("operation", "add");
									addCliCommandObj.put("operatedOn", "command");
									addCliCommandObj.put("executionGroupId", executionGroupId);
									
									addCliCommandObj.put("sequenceId", seqId);
									addCliCommandObj.put("commands", new JSONArray().put(cliCommandObj));
									
									protocolCommands.add(addCliCommandObj);
								}
							}
							
							// Stored commands beyond the shared length no longer exist in the
							// input; with 5 stored and 3 input, indexes 3 and 4 are deleted by
							// their record and interaction ids. At most one of this block and the
							// add block above runs, because counter equals the shorter length.
							if(commandListFromOpm.length() > counter) { 
								for(int cliCmdIdx = counter; cliCmdIdx < commandListFromOpm.length(); cliCmdIdx++) {
									JSONObject commandListObjFromOpm = commandListFromOpm.getJSONObject(cliCmdIdx);
									String recId = commandListObjFromOpm.getString("recordId");
									String interactionId = commandListObjFromOpm.getString("interactionId");
									//constructing delete operation for command
									
									JSONObject deleteCliCommandObj = new JSONObject();
									deleteCliCommandObj.put("operation", "delete");
									deleteCliCommandObj.put("operatedOn", "command");
									deleteCliCommandObj.put("executionGroupId", executionGroupId);
									deleteCliCommandObj.put("recordId", recId);
									deleteCliCommandObj.put("interactionId", interactionId);
									if(NetworkObjectHolder.isOPMVersion1285) {
										// Only with the flag on is the stored sequenceId sent, as
										// a string.
										deleteCliCommandObj.put("sequenceId", String.valueOf(commandListObjFromOpm.getInt("sequenceId")));
									}
									protocolCommands.add(deleteCliCommandObj);
								}
							}
							
						}else { // remove the operation
							//construct delete operation for WMS object
							JSONObject deleteObj = new JSONObject();
							// A stored operation missing from the input is deleted as one whole
							// block rather than command by command; the key that carries the
							// protocol ids depends on the flag.
							deleteObj.put("operation", "delete");
							deleteObj.put("operationType", getOperationTypeFromName(operationName));
							deleteObj.put("operatedOn", "operationBlock");
							deleteObj.put("executionGroupId", executionGroupId);
							deleteObj.put(NetworkObjectHolder.isOPMVersion1285 ? "deviceProtocolId" : "deviceProtcolIds", devProtIds);
							
							protocolCommands.add(deleteObj);
						}
					}
					
					// Input operations that no stored operation matched are added as full blocks
					// under this protocol's ids.
					if(availableOperationsFromNcm.size() > 0) {//left over operations - from NCM - are to be added 
						for(int i = 0; i< availableOperationsFromNcm.size(); i++) {
							String operationName = availableOperationsFromNcm.get(i);
							// add new operation with commands
							JSONObject addOperationObj = constructAddOperationWMSObject(commandObjFromNcm, operationName, devProtIds, protocolOpm);
							protocolCommands.add(addOperationObj);
						}
					}
					
				}else {//protocol needs to delete
					//construct delete operation for WMS object
					JSONObject deleteObj = new JSONObject();
					// The stored protocol has no input counterpart, so the whole protocol is
					// deleted by its ids.
					deleteObj.put("operation", "delete");
					deleteObj.put("operatedOn", "protocol");
					deleteObj.put("deviceProtocolIds", devProtIds);
					
					protocolCommands.add(deleteObj);
				}
				
			}
			
			// The remaining input protocols are new. Each is added with all its operations, and
			// since no stored protocol ids exist yet, null is passed and no deviceProtocolId is
			// set.
			if(protocolList.size() > 0) { //add leftover protocols
				for(String protocol : protocolList) {
					// Read with the original key, before the rename below.
					JSONObject commandObjFromNcm = commandObj.getJSONObject(protocol);
					Iterator<String> OperationsItr = commandObjFromNcm.keys();
					JSONObject addProtocolObj = new JSONObject();
					// Input names containing TFTP are renamed to "SSH/TELNET - TFTP", the same
					// name the add path uses. The new name still contains TFTP, so task handling
					// stays blank.
					protocol = protocol.contains("TFTP") ? "SSH/TELNET - TFTP" : protocol;
					addProtocolObj.put("protocolName", protocol);
					addProtocolObj.put("operation", "add");
					addProtocolObj.put("operatedOn", "protocol");
					
					
					JSONArray protocolData = new JSONArray();
					while(OperationsItr.hasNext()) {// construct the protocol data
						String operationName = OperationsItr.next();
						//create new operation with commands
						JSONObject protocolObj = constructAddOperationWMSObject(commandObjFromNcm, operationName, null, protocol);
						protocolData.put(protocolObj);
					}
					
					addProtocolObj.put("protocolData", protocolData);
				
					protocolCommands.add(addProtocolObj);
				}
			}
			//sort the list by operation priority, and by operatedOn priority when the operations are the same
			Collections.sort(protocolCommands, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					int comp1 = 0;//for the priority value of a , based on operation and operatedOn
					int comp2 = 0;//for the priority value of b , based on operation and operatedOn
					try {
						String compStr1 =  a.getString("operation");
						String compStr2 =  b.getString("operation");
						if(compStr1.equals(compStr2)) {
							compStr1 =  a.getString("operatedOn");
							compStr2 =  b.getString("operatedOn");
							comp1 = NCMConstants.OPERATED_ON_PRIORITY_MAP.get(compStr1);
							comp2 = NCMConstants.OPERATED_ON_PRIORITY_MAP.get(compStr2);
						}
						else {
							comp1 = NCMConstants.OPERATION_PRIORITY_MAP.get(compStr1);
							comp2 = NCMConstants.OPERATION_PRIORITY_MAP.get(compStr2);
						}
					}
					catch (Exception sortException) {
						NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in getEditNCMDeviceTemplateConfiguration while sorting protocolCommands list\n"+sortException.toString(),sortException);
					}
					return comp2-comp1;
				}
			});
			// The list is copied into a JSONArray and stored as a string, so callers must parse it
			// again, as editNCMDeviceTemplate does.
			JSONArray protocolCommandsArray = new JSONArray();
			for(JSONObject protocolCommand : protocolCommands) {
				protocolCommandsArray.put(protocolCommand);
			}
			configuration.put("protocolCommands", protocolCommandsArray.toString());
			configuration.put("DEVICETEMPLATEID", templateId);
		}
		catch(Exception e){
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in getEditNCMDeviceTemplateConfiguration\n"+e.toString(),e);
		}
		return configuration;
	}
	
	/**
	 * Edits the suffixed template named in params. If it does not exist, params go unchanged to
	 * addNCMDeviceTemplate, which appends the suffix itself; concat returns a new string, so
	 * params still holds the bare name. Otherwise the diff is computed and sent only when it holds
	 * at least one instruction. Exceptions are logged and the preset failure message is returned.
	 */
	public String editNCMDeviceTemplate(Map<String, String> params) {
		 String templateName = params.get("templateName");
		 String result = "Edit NCM Device Template failed for " + templateName;
		try {
			templateName = templateName.concat("_Site24x7_Template");
			// Get the id of the template to modify
			String templateId = ncmClient.getNCMTemplateId(templateName);
			if(templateId == null) {
				result = "Template " + templateName + " not found.";
				NCMLogger.log("Template "+ templateName + " to edit not found. Hence adding as new Template");
				// if the template is not found to edit the template will be added
				return addNCMDeviceTemplate(params);
			}
			
			String commandObjStr = params.get("commands");//commands from NCM - input
			JSONObject commandObj = new JSONObject(commandObjStr); //convert commands JSON from String
			
			// calculate the list of commands to be added to, edited in or deleted from the given template
			Map<String,String> configuration = getEditNCMDeviceTemplateConfiguration(templateId, commandObj);
			
			JSONArray protocolCommands = new JSONArray(configuration.get("protocolCommands"));
			
			// An empty diff skips the client call entirely and reports that no change was found.
			if(protocolCommands.length() > 0) {
				result = ncmClient.editNCMDeviceTemplate(configuration);
			}else {
				result = "Edit Device Template - No change detected for the template " + templateName ;
				NCMLogger.log("[NCMDeviceTemplatesUtil] : Edit NCM Device Template - No change detected for the template " + templateName);
				
			}
		}catch (Exception e) {
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in editNCMDeviceTemplate\n"+e.toString(),e);
		}
		
		return result;
	}
	
	/**
	 * Appends the same suffix as the add path, resolves the id, and deletes by DEVICETEMPLATEID; a
	 * missing template returns a not-found message without a delete call. The suffix is appended
	 * outside the try, so a null name throws to the caller instead of returning the failure
	 * message.
	 */
	public String deleteNCMDeviceTemplate(String templateName) {
		templateName = templateName.concat("_Site24x7_Template");
		String result = "Delete NCM Device Template Failed for " + templateName;
		try {
			String templateId = ncmClient.getNCMTemplateId(templateName);
			if(templateId == null) {
				result = "Template " + templateName + " not found.";
				NCMLogger.log("Template" + templateName + " not found for delete operation.");
				return result;
			}
			Map<String,String> params = new HashMap<>();
			params.put("DEVICETEMPLATEID", templateId);
			result = ncmClient.deleteNCMDeviceTemplate(params);
		}catch (Exception e) {
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in deleteNCMDeviceTemplate\n"+e.toString(),e);
		}
		
		return result;
	}
	
	/**
	 * Builds the add request: the suffixed name, the input's descriptive fields, the resolved ids,
	 * an empty sysoids array, and configuration. configuration is a JSON array string with one
	 * entry per input protocol, each holding one operation per input group. All map entries are
	 * put after the command walk, so a failure while walking commands is logged and returns an
	 * empty map.
	 */
	public Map<String,String> constructAddNCMDeviceTemplateConfigurations(Map<String, String> params, Integer vendorId, Integer personalityId){
		Map<String,String> configuration = new HashMap<>();
		try {
			
			String templateName = params.get("templateName");
			templateName = templateName.concat("_Site24x7_Template"); //add suffix to the template name
			String vendor = params.get("vendorName");
			String personality = params.get("personalityName");
			String description = params.get("templateDesc");
			String os = params.get("templateOSType");
			
			JSONArray templateConfig = new JSONArray();
			
			String commandObjStr = params.get("commands");
			JSONObject commandObj = new JSONObject(commandObjStr); //commands from NCM
			Iterator<String> commandObjItr = commandObj.keys();
			
			while(commandObjItr.hasNext()) {
				JSONObject protocolObj = new JSONObject();
				
				String inpProtocol = commandObjItr.next();
				// Read with the original key, before the protocol is renamed below.
				JSONObject inpOperations = commandObj.getJSONObject(inpProtocol);
				//for protocol name
				if(inpProtocol.contains("TFTP")) {
					// Any name containing TFTP becomes "SSH/TELNET - TFTP", so the exact-name
					// task-handling check below never matches it.
					inpProtocol = "SSH/TELNET - TFTP";
				}
				JSONArray operations = new JSONArray();  
				
				Iterator<String> operationsItr = inpOperations.keys();
				while(operationsItr.hasNext()) {
					//for group name
					String inpGroupName = operationsItr.next();
					JSONArray inpGroupCommands = inpOperations.getJSONArray(inpGroupName);
					//for operation
					String operation = "Backup_" + (inpGroupName.contains("Running") ? "Running" : "Startup");

					JSONObject operationObj = new JSONObject();
					JSONArray commands = new JSONArray();
					for(int i = 0; i < inpGroupCommands.length(); i++) {
						JSONObject groupCmdObj = new JSONObject();
						JSONObject command = inpGroupCommands.getJSONObject(i);//get command
						
						//for clicommand
						String cliCommand = command.getString("clicommand");
						// Commands holding &, single or double quotes, < or > are entity-escaped
						// before going into the request; other commands pass through untouched.
						if(needsXmlEscape(cliCommand)){
							cliCommand = escapeXmlAttributeValue(cliCommand);
						}
						//a cliRequestTimeout of 20000 is left blank
						String timeOut = command.getString("cliRequestTimeout").equals("20000") ? "" : command.getString("cliRequestTimeout");
						
						//a prompt of ${UserInput:EnablePrompt} is left blank
						String prompt = command.getString("prompt").equals("${UserInput:EnablePrompt}") ? "" : command.getString("prompt");
						//for taskHandling
						String taskHandling = inpProtocol.equals("SSH/TELNET") ? command.getString("taskHandling") : "";
						String promptActionId = command.getString("promptActionId");  //for promptActionId
						
						String messageSuffix = "${"+command.getString("messageSuffix")+"}";//get messageSuffix
						
						// blank values for add operation
						groupCmdObj.put("command", cliCommand);
						groupCmdObj.put("timeout", timeOut);
						groupCmdObj.put("prompt", prompt);
						groupCmdObj.put("responseparserId", "");
						groupCmdObj.put("parserCommandName", "");
						groupCmdObj.put("sequenceId", "");
						groupCmdObj.put("errorcode", "");
						groupCmdObj.put("taskhandling", taskHandling);
						groupCmdObj.put("promptActionId", promptActionId);
						groupCmdObj.put("messageSuffix", messageSuffix);
						
						commands.put(groupCmdObj);
					}
					
					operationObj.put("operation", operation);
					operationObj.put("groupName", inpGroupName);
					operationObj.put("commands", commands);
					if(NetworkObjectHolder.isOPMVersion1285) {
						// operType is the part after the underscore, so Running or Startup.
						operationObj.put("operType", operation.split("_")[1]);
						
					}
					operations.put(operationObj);
				}
				protocolObj.put("protocolName", inpProtocol);
				protocolObj.put("operations", operations);
				templateConfig.put(protocolObj);
			}
			
			configuration.put("templateName", templateName);
			configuration.put("configuration", templateConfig.toString());
			configuration.put("templateDesc", description);
			configuration.put("templateOSType", os);
			configuration.put("vendorName", vendor);
			configuration.put("personalityName", personality);
			configuration.put("sysoids", "[]");//blank
			
			// vendorId and personalityId must be non-null; addNCMDeviceTemplate and
			// cloneNCMDeviceTemplate both return early before reaching here if either is missing.
			configuration.put("vendorId", vendorId.toString());
			configuration.put("personalityId", personalityId.toString());
			//for clone templates -set baseTemplateName -> base template for the template
			if(params.containsKey("base_template_name") && NetworkObjectHolder.isOPMVersion1285) {
				configuration.put("baseTemplateName", params.get("base_template_name"));
			}
		}
		catch(Exception e){
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in constructAddNCMDeviceTemplateConfigurations\n"+e.toString(),e);
		}
		return configuration;
	}
	
	/**
	 * True when the value holds any of the five characters escapeXmlAttributeValue replaces; null
	 * gives false, so the escape is never reached with null from here.
	 */
	private static boolean needsXmlEscape(String value) {
        return value != null && (value.contains("&") || value.contains("\"") || value.contains("<") || value.contains(">") || value.contains("'"));
    }

    /**
     * Replaces the five XML-special characters with their predefined entities; null becomes an
     * empty string.
     */
    private static String escapeXmlAttributeValue(String value) {
        if (value == null) return "";
        // "&" must be replaced first. Otherwise the "&" inside the entities added afterwards would
        // be escaped again. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        return value.replace("&", "&amp;")
                    .replace("\"", "&quot;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("'", "&apos;");
    }
	
	/**
	 * Resolves vendor and personality ids from one lookup and returns "Vendor or Personality Not
	 * Found" if either name is absent, then builds and sends the add request. The name stays
	 * unsuffixed here because constructAddNCMDeviceTemplateConfigurations appends the suffix.
	 * Errors are logged and the preset failure message is returned.
	 */
	public String addNCMDeviceTemplate(Map<String, String> params) {
		String templateName = params.get("templateName");
		String result = "Add Device Template Failed for " + templateName;
		try {

			// Get Id for the vendor and personality ids from WMS
			JSONObject vendorAndPersonalityDetails = ncmClient.getVendorAndPersonalityDetails();
			JSONObject vendorDetails = vendorAndPersonalityDetails.getJSONObject("vendor"); // get the vendor details
			JSONObject personalityDetails = vendorAndPersonalityDetails.getJSONObject("personality");// get the
																									// personality
																									// details

			String vendor = NCMUtil.getVendor(params.get("vendorName"));// get the vendor Name from input
			Integer vendorId = null;
			Integer personalityId = null;
			if (vendorDetails.has(vendor)) {
				vendorId =  Integer.valueOf(vendorDetails.getInt(vendor)); // get the vendor id from the vendor details
			}
			String personality = params.get("personalityName");
			if (personalityDetails.has(personality)) {
				personalityId =  Integer.valueOf(personalityDetails.getInt(personality)); // get the personality id from
																// the personality details
																// map
			}
			
			if(vendorId == null || personalityId == null) {// check the vendor and personality ids from WMS
				result = "Vendor or Personality Not Found";
				NCMLogger.log("Vendor or Personality not found for the template "+templateName+" | personality : "+personality+" | vendor : "+ vendor);
				return result;
			}
			
			Map<String,String> configuration = constructAddNCMDeviceTemplateConfigurations(params,vendorId, personalityId);
			
			result = ncmClient.addNCMDeviceTemplate(configuration);

		} 
		catch(Exception e) {
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in addNCMDeviceTemplate\n"+e.toString(),e);
		}

		return result;
	}
	
	/**
	 * Reuses the add configuration and adds the source template's id plus clonesysoid set to
	 * "true"; the new template still gets the suffixed name from params.
	 */
	public Map<String,String> constructCloneNCMDeviceTemplateCofigurations(Map<String, String> params, Integer vendorId, Integer personalityId, String originalTemplateId){
		Map<String,String> configuration = constructAddNCMDeviceTemplateConfigurations(params,vendorId, personalityId);
		configuration.put("DEVICETEMPLATEID", originalTemplateId);
		configuration.put("clonesysoid", "true");
		return configuration;
	}
	
	/**
	 * Uses the same id resolution as addNCMDeviceTemplate and then also resolves the source
	 * template; if either lookup fails, its own message is returned before any clone request is
	 * sent.
	 */
	public String cloneNCMDeviceTemplate(Map<String, String> params) {
		String templateName = params.get("templateName");
		String result = "Clone Device Template Failed for " + templateName;
		try {
			// Get Id for the vendor and personality ids from WMS
			JSONObject vendorAndPersonalityDetails = ncmClient.getVendorAndPersonalityDetails();
			
			JSONObject vendorDetails = vendorAndPersonalityDetails.getJSONObject("vendor"); // get the vendor details
			JSONObject personalityDetails = vendorAndPersonalityDetails.getJSONObject("personality");// get the
																									// personality
																									// details

			String vendor = NCMUtil.getVendor(params.get("vendorName"));// get the vendor Name from input
			Integer vendorId = null;
			Integer personalityId = null;
			if (vendorDetails.has(vendor)) {
				vendorId =  Integer.valueOf(vendorDetails.getInt(vendor)); // get the vendor id from the vendor details
			}
			String personality = params.get("personalityName");
			if (personalityDetails.has(personality)) {
				personalityId =  Integer.valueOf(personalityDetails.getInt(personality)); // get the personality id from
																// the personality details
																// map
			}
			
			if(vendorId == null || personalityId == null) {// check the vendor and personality ids from WMS 
				result = "Vendor or Personality Not Found";
				NCMLogger.log("Vendor or Personality not found for the template "+templateName+" | personality : "+personality+" | vendor : "+ vendor);
				return result;
			}
						
			String originalTemplate = params.get("originalTemplate");//clone or base template
			// The source name is looked up exactly as given, without the suffix the other paths
			// append, so it must be the full stored name.
			String originalTemplateId = ncmClient.getNCMTemplateId(originalTemplate);
			
			if(originalTemplateId == null) {//check whether the original template exists
				result = "Original Template Not Found";
				NCMLogger.log("Original Template not found for the template "+templateName+" | Original Template : "+originalTemplate);
				return result;
			}
			
			Map<String,String> configuration = constructCloneNCMDeviceTemplateCofigurations(params,vendorId, personalityId, originalTemplateId);
			
			result = ncmClient.cloneNCMDeviceTemplate(configuration);
		
		} catch(Exception e) {
			NCMLogger.log("[NCMDeviceTemplatesUtil] : Exception in cloneNCMDeviceTemplate\n"+e.toString(),e);
		}
		return result;
	}

}
