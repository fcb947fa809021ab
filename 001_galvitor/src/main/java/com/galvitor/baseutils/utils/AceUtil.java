package com.galvitor.baseutils.utils;

import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.DBStreamAccessType;
import com.galvitor.fs.proto.Common.FSAccessType;
import com.galvitor.fs.proto.Common.SecurityPolicyProperties;
import com.galvitor.fs.proto.Common.VolumeAceEntry;
import com.galvitor.fs.proto.Common.VolumeAces;
import com.galvitor.fs.proto.Common.VolumeActions;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.galvitor.fs.proto.Security.SecurityPrincipal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Conversions and merges between ACLs, volume ACEs, file ACEs, DB/stream ACEs and security policy
 * properties. Each merge keeps at most one entry per access type.
 */
public class AceUtil {

  /**
   * Bit index of the sign bit. Clearing it turns a negative group principal id back into its plain
   * group id.
   */
  private static final int MOST_SIGNIFICANT_BIT = 31;

  /**
   * Tests bit 'index' of the entry's allow mask. An entry with no allow field grants nothing.
   */
  private static boolean accessAllowed(AclEntry aclEntry, int index) {
    if (!aclEntry.hasAllow()) {
      return false;
    }
    return ((aclEntry.getAllow() & (1 << index)) != 0);
  }

  /**
   * Given an ACL, this helper method converts it into the appropriate set of
   * Volume Aces.
   *
   * @param acl - the ACL to convert
   * @return the volume ACE for this ACL
   */
  public static VolumeAces volumeAclToVolumeAces(AccessControlList acl) throws IOException {
    // Map between the action and a string builder. The string builder
    // keeps on matching the principal ids for the particular action
    Map<VolumeActions, StringBuilder> allowList = new HashMap<VolumeActions, StringBuilder>();
    for (AclEntry aclEntry: acl.getAclList()) {
      String perm;
      SecurityPrincipal principal = aclEntry.getPrincipal();
      // If the principal has no id, the entry isn't meaningful, so move
      // onto the next one
      if (!principal.hasPrincId()) {
        continue;
      }
      int principalId = principal.getPrincId();
      // A principal id of -1 is written as "p". Other negative ids are groups with the sign bit
      // cleared, e.g. 0x80000005 (-2147483643) becomes "g:5". Non-negative ids are users, e.g. 7
      // becomes "u:7".
      if (principalId == -1) {
        perm = "p";
      } else if (principalId < 0) {
        perm = "g:" + Integer.toString(principalId & ~(1 << MOST_SIGNIFICANT_BIT));
      } else {
        perm = "u:" + Integer.toString(principalId);
      }

      // The enum number of each action is its bit position in the allow mask. Principals granted
      // the same action are joined with "|", e.g. "u:7|g:5".
      for (VolumeActions volumeAction: VolumeActions.values()) {
        if (accessAllowed(aclEntry, volumeAction.getNumber())) {
          StringBuilder strBuilder = allowList.get(volumeAction);
          if (strBuilder == null) {
            strBuilder = new StringBuilder(perm);
            allowList.put(volumeAction, strBuilder);
          } else {
            strBuilder.append("|" + perm);
          }
        }
      }
    }

    // Now convert this into a set of volume aces.
    VolumeAces.Builder volumeAcesBuilder = VolumeAces.newBuilder();
    // Actions no entry allows get no ACE at all. Output order follows HashMap iteration, not enum
    // order.
    for (VolumeActions volumeAction: allowList.keySet()) {
      String ace = AceHelper.toPostfix(allowList.get(volumeAction).toString());
      volumeAcesBuilder.addAces(VolumeAceEntry.newBuilder().setAccessType(volumeAction)
          .setExpr(ByteString.copyFromUtf8(ace)));
    }
    return volumeAcesBuilder.build();
  }

  /**
   * Can be used for merging existing volume ace with new/modified values.
   * Accepts current and new volume aces and merge them after de-dup.
   * Existing PolicyDetails in currentAces will be retained if not present in newAces
   *
   * @param currentAces: ace to be merged into
   * @param newAces: ace to be merged from
   * Note caller must verify that the resulting ACE is valid after accounting for special cases like composite non-standard policies.
   * @return merged Volume Ace
   */
  public static VolumeAces mergeVolumeAces(VolumeAces currentAces, VolumeAces newAces) {
    // If either side is null the other is returned unchanged, so two nulls give null.
    if (currentAces == null) {
      return newAces;
    }
    if (newAces == null) {
      return currentAces;
    }

    Map<VolumeActions, VolumeAceEntry> volumeAcesMap = new HashMap<VolumeActions, VolumeAceEntry>();

    // Later entries with the same access type replace earlier ones, so duplicates within one list
    // also collapse to the last.
    for (VolumeAceEntry volumeAceEntry : currentAces.getAcesList()) {
      volumeAcesMap.put(volumeAceEntry.getAccessType(), volumeAceEntry);
    }

    // All newAces will override entries with same key in final set of aces
    for (VolumeAceEntry volumeAceEntry : newAces.getAcesList()) {
      volumeAcesMap.put(volumeAceEntry.getAccessType(), volumeAceEntry);
    }

    // Now convert this into a set of volume aces.
    VolumeAces.Builder volumeAcesBuilder = VolumeAces.newBuilder();

    for (VolumeActions volumeAction : volumeAcesMap.keySet()) {
      volumeAcesBuilder.addAces(volumeAcesMap.get(volumeAction));
    }
    
    // Policy fields are first copied from currentAces and then overwritten below by whatever
    // newAces sets. The builder starts empty, so these addAll calls add no duplicates.
    if(currentAces.getPolicyIdsCount() >0)
    {
      volumeAcesBuilder.addAllPolicyIds(currentAces.getPolicyIdsList());
    }
    
    if(currentAces.getPolicyNamesCount() >0)
    {
      volumeAcesBuilder.addAllPolicyNames(currentAces.getPolicyNamesList());
    }

    if (currentAces.hasEnforceAces()) {
      volumeAcesBuilder.setEnforceAces(currentAces.getEnforceAces());
    }

    if (currentAces.hasEnforcePolicies()) {
      volumeAcesBuilder.setEnforcePolicies(currentAces.getEnforcePolicies());
    }

    if (currentAces.hasCompositePolicyId()) {
      volumeAcesBuilder.setCompositePolicyId(currentAces.getCompositePolicyId());
    }
    
    if (currentAces.hasEnableAuditOnlyPolicyCheck()) {
      volumeAcesBuilder.setEnableAuditOnlyPolicyCheck(currentAces.getEnableAuditOnlyPolicyCheck());
    }
    
    // newAces should override current ace, so every value set in newAces is
    // applied again below; values not set in newAces keep the current ones.

    // Override value for policyIds when newAces has values
    if(newAces.getPolicyIdsCount() > 0) {
      // Policy id and name lists are replaced as a whole, not merged. An empty list in newAces
      // leaves the current list in place, so this merge can't clear them.
      volumeAcesBuilder.clearPolicyIds();
      volumeAcesBuilder.addAllPolicyIds(newAces.getPolicyIdsList());
    }

    // Override value for policyNames when newAces has values
    if(newAces.getPolicyNamesCount() > 0) {
      volumeAcesBuilder.clearPolicyNames();
      volumeAcesBuilder.addAllPolicyNames(newAces.getPolicyNamesList());
    }

    if (newAces.hasEnforceAces()) {
      volumeAcesBuilder.setEnforceAces(newAces.getEnforceAces());
    }

    if (newAces.hasEnforcePolicies()) {
      volumeAcesBuilder.setEnforcePolicies(newAces.getEnforcePolicies());
    }

    if(newAces.hasCompositePolicyId()) {
      volumeAcesBuilder.setCompositePolicyId(newAces.getCompositePolicyId());
    }
    
    if(newAces.hasEnableAuditOnlyPolicyCheck()) {
      volumeAcesBuilder.setEnableAuditOnlyPolicyCheck(newAces.getEnableAuditOnlyPolicyCheck());
    }
    return volumeAcesBuilder.build();
  }

  /**
   * Can be used for merging existing FileACE with new/modified values.
   * Accepts current and new FileACEs and merge them after de-dup.
   *
   * @param currentAces: ace to be merged into
   * @param newAces: ace to be merged from
   * @return merged File Ace
   */
  public static Common.FileACEs mergeFileAces(Common.FileACEs currentAces,
      Common.FileACEs newAces) {
    // A null or empty side returns the other object as-is. Otherwise only the merged aces list
    // goes into the new FileACEs.
    if (currentAces == null || currentAces.getAcesCount() == 0) {
      return newAces;
    }
    if (newAces == null || newAces.getAcesCount() == 0) {
      return currentAces;
    }

    Map<FSAccessType, Common.FileACE> fileAcesMap = new HashMap<FSAccessType, Common.FileACE>();

    for (Common.FileACE fileAceEntry : currentAces.getAcesList()) {
      fileAcesMap.put(fileAceEntry.getAccessType(), fileAceEntry);
    }

    // All newAces will override entries with same key in final set of aces
    for (Common.FileACE fileAceEntry : newAces.getAcesList()) {
      fileAcesMap.put(fileAceEntry.getAccessType(), fileAceEntry);
    }

    // Now convert this into a set of file aces.
    Common.FileACEs.Builder fileAcesBuilder = Common.FileACEs.newBuilder();

    for (FSAccessType fsAccessType : fileAcesMap.keySet()) {
      fileAcesBuilder.addAces(fileAcesMap.get(fsAccessType));
    }

    return fileAcesBuilder.build();
  }

  /**
   * Can be used for merging existing DBStreamAce with new/modified values.
   * Accepts current and new DBStreamAceEntryes and merge them after de-dup.
   *
   * @param currentAces: ace to be merged into
   * @param newAces: ace to be merged from
   * @return merged DBStream Ace
   */
  public static List<Common.DBStreamAceEntry> mergeDbStreamAces(List<Common.DBStreamAceEntry> currentAces,
      List<Common.DBStreamAceEntry> newAces) {
    // Both lists must be non-null. When one is empty, the other list itself is returned, not a
    // copy.
    if (currentAces.size() == 0) {
      return newAces;
    }
    if (newAces.size() == 0) {
      return currentAces;
    }

    Map<DBStreamAccessType, Common.DBStreamAceEntry> dbAcesMap = new HashMap<DBStreamAccessType, Common.DBStreamAceEntry>();

    for (Common.DBStreamAceEntry dbAceEntry : currentAces) {
      dbAcesMap.put(dbAceEntry.getAccessType(), dbAceEntry);
    }

    // All newAces will override entries with same key in final set of aces
    for (Common.DBStreamAceEntry dbAceEntry : newAces) {
      dbAcesMap.put(dbAceEntry.getAccessType(), dbAceEntry);
    }

    // Now convert this into a list of db/stream aces.
    List<Common.DBStreamAceEntry> dbAcesBuilder = new ArrayList<>();

    for (DBStreamAccessType dbAccessType : dbAcesMap.keySet()) {
      dbAcesBuilder.add(dbAcesMap.get(dbAccessType));
    }

    return dbAcesBuilder;
  }

  /**
   * If ReadAces or WriteAces are part of the policy properties, they are unpacked into the
   * corresponding FS/DB ACE sets.
   *
   * @param secPolProps: the policy properties to be expanded
   * @return expanded security policy ace set as property of policy
   */
  public static SecurityPolicyProperties expandSecurityPolicyAces(SecurityPolicyProperties secPolProps) {

    // Policies without ReadAces or WriteAces are returned unchanged.
    if (!secPolProps.hasReadAces() && !secPolProps.hasWriteAces()) {
      return secPolProps;
    }

    // copy of the properties without the read and write aces
    SecurityPolicyProperties.Builder spPropB = SecurityPolicyProperties.newBuilder(secPolProps).clearReadAces().clearWriteAces();

    // put the read and write aces into the associated ace structures so they are useable.
    Common.FileACEs.Builder fileAcesBuilder = Common.FileACEs.newBuilder();
    List<Common.DBStreamAceEntry> dbAcesBuilder = new ArrayList<>();

    // ReadAces fans out to four file access types and two DB types. These sets must match the ones
    // compactSecurityPolicyAces checks, or expanding and then compacting won't round-trip.
    if (secPolProps.hasReadAces()) {
      fileAcesBuilder.addAces(Common.FileACE.newBuilder().setAccessType(FSAccessType.AceRead)       .setBoolExp(secPolProps.getReadAces()).build());
      fileAcesBuilder.addAces(Common.FileACE.newBuilder().setAccessType(FSAccessType.AceLookupDir)  .setBoolExp(secPolProps.getReadAces()).build());
      fileAcesBuilder.addAces(Common.FileACE.newBuilder().setAccessType(FSAccessType.AceReadDir)    .setBoolExp(secPolProps.getReadAces()).build());
      fileAcesBuilder.addAces(Common.FileACE.newBuilder().setAccessType(FSAccessType.AceExecute)    .setBoolExp(secPolProps.getReadAces()).build());
      dbAcesBuilder.add      (Common.DBStreamAceEntry.newBuilder().setAccessType(DBStreamAccessType.AceReadDB).setExpr(secPolProps.getReadAces()).build());
      dbAcesBuilder.add      (Common.DBStreamAceEntry.newBuilder().setAccessType(DBStreamAccessType.AceTraverse).setExpr(secPolProps.getReadAces()).build());
    }

    // WriteAces fans out to three file access types and one DB type.
    if (secPolProps.hasWriteAces()) {
      fileAcesBuilder.addAces(Common.FileACE.newBuilder().setAccessType(FSAccessType.AceWrite)      .setBoolExp(secPolProps.getWriteAces()).build());
      fileAcesBuilder.addAces(Common.FileACE.newBuilder().setAccessType(FSAccessType.AceAddChild)   .setBoolExp(secPolProps.getWriteAces()).build());
      fileAcesBuilder.addAces(Common.FileACE.newBuilder().setAccessType(FSAccessType.AceDeleteChild).setBoolExp(secPolProps.getWriteAces()).build());
      dbAcesBuilder.add      (Common.DBStreamAceEntry.newBuilder().setAccessType(DBStreamAccessType.AceWriteDB).setExpr(secPolProps.getWriteAces()).build());
    }

    // Replace the policy's file/db aces with the expanded aces plus the existing ones
    spPropB.clearFileAces();
    spPropB.clearDbStreamAces();
    // Existing entries are appended after the expanded ones. Entries of the same access type
    // aren't removed, so both stay in the list.
    fileAcesBuilder.addAllAces(secPolProps.getFileAces().getAcesList());
    dbAcesBuilder.addAll(secPolProps.getDbStreamAcesList());

    spPropB.setFileAces(fileAcesBuilder);
    spPropB.addAllDbStreamAces(dbAcesBuilder);

    return spPropB.build();
  }

  /**
   * Sometimes when editing a security policy, the aces can be expanded due to updates where ReadAces and WriteAces
   * are converted to the corresponding FS/DB ACE sets.  If all the FS/DB aces for reads and writes have the same logic
   * then the security policy can be compacted.
   *
   * @param secPolProps: the policy properties to be compacted
   * @return compacted security policy ace set as property of policy
   */
  public static SecurityPolicyProperties compactSecurityPolicyAces(SecurityPolicyProperties secPolProps) {

    boolean canCompactReadAces = true;
    boolean canCompactWriteAces = true;
    Set<String> readAceExpr_Set = new HashSet<String>();
    Set<String> writeAceExpr_Set = new HashSet<String>();

    // Compaction needs both file ACEs and at least one DB/stream ACE. Otherwise the properties are
    // returned unchanged.
    if (!secPolProps.hasFileAces() || secPolProps.getDbStreamAcesCount() == 0) {
      return secPolProps;
    }

    // Keys carry an "fs" or "db" prefix so file and DB type names can share one set. Each type
    // seen is removed, so an empty set means every required type is present.
    Set<String> readAccessType = new HashSet<String>();
    Set<String> writeAccessType = new HashSet<String>();

    // we need to ensure that all the read fields that could be set are set and all the
    // write fields that can be set are set, then we need to ensure they all match.

    readAccessType.add("fs" + FSAccessType.AceRead);
    readAccessType.add("fs" + FSAccessType.AceLookupDir);
    readAccessType.add("fs" + FSAccessType.AceReadDir);
    readAccessType.add("fs" + FSAccessType.AceExecute);
    readAccessType.add("db" + DBStreamAccessType.AceReadDB);
    readAccessType.add("db" + DBStreamAccessType.AceTraverse);

    writeAccessType.add("fs" + FSAccessType.AceWrite);
    writeAccessType.add("fs" + FSAccessType.AceAddChild);
    writeAccessType.add("fs" + FSAccessType.AceDeleteChild);
    writeAccessType.add("db" + DBStreamAccessType.AceWriteDB);

    // separate the current fs aces list into read and write groups
    List<Common.FileACE> fsCurrentReadAcesList = new ArrayList<>();
    List<Common.FileACE> fsCurrentWriteAcesList = new ArrayList<>();
    List<Common.DBStreamAceEntry> dbCurrentReadAcesList = new ArrayList<>();
    List<Common.DBStreamAceEntry> dbCurrentWriteAcesList = new ArrayList<>();

    for (Common.FileACE fileAceEntry : secPolProps.getFileAces().getAcesList()) {
      FSAccessType fAccessType = fileAceEntry.getAccessType();

      readAccessType.remove("fs" + fAccessType);
      writeAccessType.remove("fs" + fAccessType);

      if (fAccessType == FSAccessType.AceRead || fAccessType == FSAccessType.AceLookupDir ||
          fAccessType == FSAccessType.AceReadDir || fAccessType == FSAccessType.AceExecute) {
        readAceExpr_Set.add(fileAceEntry.getBoolExp().toStringUtf8());
        fsCurrentReadAcesList.add(fileAceEntry);
      }

      if (fAccessType == FSAccessType.AceWrite || fAccessType == FSAccessType.AceAddChild ||
          fAccessType == FSAccessType.AceDeleteChild ) {
        writeAceExpr_Set.add(fileAceEntry.getBoolExp().toStringUtf8());
        fsCurrentWriteAcesList.add(fileAceEntry);
      }
    }

    for (Common.DBStreamAceEntry dbAceEntry : secPolProps.getDbStreamAcesList()) {
      DBStreamAccessType dbAccessType = dbAceEntry.getAccessType();

      readAccessType.remove("db" + dbAccessType);
      writeAccessType.remove("db" + dbAccessType);

      if (dbAccessType == DBStreamAccessType.AceReadDB || dbAccessType == DBStreamAccessType.AceTraverse) {
        readAceExpr_Set.add(dbAceEntry.getExpr().toStringUtf8());
        dbCurrentReadAcesList.add(dbAceEntry);
      }

      if (dbAccessType == DBStreamAccessType.AceWriteDB) {
        writeAceExpr_Set.add(dbAceEntry.getExpr().toStringUtf8());
        dbCurrentWriteAcesList.add(dbAceEntry);
      }
    }

    // A group compacts only when all of its types are present and share exactly one expression.
    // For example, every read entry using "u:7" gives {"u:7"}.
    if (readAceExpr_Set.size() != 1 || !readAccessType.isEmpty()) {
      canCompactReadAces = false;
    }

    if (writeAceExpr_Set.size() != 1 || !writeAccessType.isEmpty()) {
      canCompactWriteAces = false;
    }

    if (!canCompactWriteAces && ! canCompactReadAces) {
      return secPolProps;
    }

    // File and DB/stream ACEs are rebuilt below from the read and write groups that didn't
    // compact.
    SecurityPolicyProperties.Builder spPropB = SecurityPolicyProperties.newBuilder(secPolProps).clearFileAces().clearDbStreamAces();

    // we can compact the currently set FileAces and DbStreamAceEntrys into the ReadAces/WriteAces fields.
    if (canCompactReadAces) {
      // The set holds exactly one expression here, so next() is that shared value.
      spPropB.setReadAces(ByteString.copyFromUtf8(readAceExpr_Set.iterator().next()));
      fsCurrentReadAcesList.clear();
      dbCurrentReadAcesList.clear();
    }
    if (canCompactWriteAces) {
      spPropB.setWriteAces(ByteString.copyFromUtf8(writeAceExpr_Set.iterator().next()));
      fsCurrentWriteAcesList.clear();
      dbCurrentWriteAcesList.clear();
    }
    if (fsCurrentReadAcesList.size() > 0 || fsCurrentWriteAcesList.size() > 0) {
      Common.FileACEs.Builder fACEsB = Common.FileACEs.newBuilder();
      fACEsB.addAllAces(fsCurrentReadAcesList);
      fACEsB.addAllAces(fsCurrentWriteAcesList);
      spPropB.setFileAces(fACEsB.build());
    }
    if (dbCurrentReadAcesList.size() > 0) {
      spPropB.addAllDbStreamAces(dbCurrentReadAcesList);
    }
    if (dbCurrentWriteAcesList.size() > 0) {
      spPropB.addAllDbStreamAces(dbCurrentWriteAcesList);
    }

    return spPropB.build();
  }

  /**
   * Simple method for debugging.
   * Prints the VolumeAces logic in the form of readable statements
   */
  static void printVolumeAceInfo(VolumeAces volumeAces, Log LOG) {
    // LOG must be non-null. A null volumeAces logs nothing.
    if (volumeAces != null && LOG.isDebugEnabled()) {
      // for each action... print u: p: g:
      for (VolumeAceEntry volumeAceEntry : volumeAces.getAcesList()) {
        LOG.debug("Volume Action: " + volumeAceEntry.getAccessType().name() + " Ace: " +
            volumeAceEntry.getExpr().toStringUtf8());
      }
    }
  }

}
