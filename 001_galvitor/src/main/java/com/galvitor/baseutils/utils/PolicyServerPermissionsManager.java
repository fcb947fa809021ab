package com.galvitor.baseutils.utils;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.SecurityPolicyProperties;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.CredentialsMsg;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage user permissions on security policies.
 */
public class PolicyServerPermissionsManager {

    private final static Logger LOG = LoggerFactory.getLogger(PolicyServerPermissionsManager.class);

    private ACL clusterAcl;
    private int clusterOwnerUid;
    private boolean rejectRoot;
    private boolean squashRoot;

    private static PolicyServerPermissionsManager s_instance = null;

    /**
     * The cluster owner uid is fixed here. updateConfParams can change only the ACL and the root
     * flags.
     */
    private PolicyServerPermissionsManager(AccessControlList clusterAclList, int clusterOwnerUid, boolean rejectRoot,
            boolean squashRoot) {
        this.clusterOwnerUid = clusterOwnerUid;
        updateConfParams(clusterAclList, rejectRoot, squashRoot);
    }

    /**
     * The arguments are used only on the first call. Later calls return the existing instance and
     * ignore them, so changes go through updateConfParams.
     */
    public static synchronized PolicyServerPermissionsManager getInstance(
            AccessControlList clusterAclList, int clusterOwnerUid, boolean rejectRoot, boolean squashRoot) {
        if(s_instance == null) {
            s_instance = new PolicyServerPermissionsManager(clusterAclList, clusterOwnerUid, rejectRoot, squashRoot);
        }
        return s_instance;
    }

    /**
     * Replaces the cluster ACL and both root flags together. Checks running afterward use the new
     * values.
     */
    public void updateConfParams(AccessControlList clusterAclList, boolean rejectRoot, boolean squashRoot) {
        this.clusterAcl = new ACL(clusterAclList);
        this.rejectRoot = rejectRoot;
        this.squashRoot = squashRoot;
    }

    private boolean isRejectRootEnabled() {
        return this.rejectRoot;
    }

    private boolean isSquashRootEnabled() {
        return this.squashRoot;
    }

    private int getClusterOwnerUid() {
        return clusterOwnerUid;
    }

    public ACL getClusterAcl() {
        return clusterAcl;
    }

    public class PoilicyActionPermission {
        public String action;
        public boolean allow;
        PoilicyActionPermission (String name, boolean val) {
            action = name; allow = val;
        }

    }

    /**
     * Returns true if user has full-control or admin permissions on the security policy,
     * or full-control permissions on the cluster
     */
    private boolean hasSecurityPolicyAclReadPerms(Common.SecurityPolicyProperties spProps, CredentialsMsg creds) {

        // Access is granted if either check passes: the policy ACL with this mask, or cluster full
        // control.
        int spBitMask = SecurityCommandHelper.SECURITY_POLICY_FULL_CONTROL_MASK | SecurityCommandHelper.SECURITY_POLICY_ADMIN_MASK;
        int clusterBitMask = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;

        return canPerformActionOnSecurityPolicy(spProps, creds, spBitMask, null) ||
                canPerformActionAtClusterLevel(creds, clusterBitMask, null);

    }

    /**
     * Returns true if user has read or full-control permissions on the security policy,
     * or full-control permissions on the cluster
     */
    private boolean hasSecurityPolicyGenericReadPerms(Common.SecurityPolicyProperties spProps, CredentialsMsg creds) {

        int spBitMask = SecurityCommandHelper.SECURITY_POLICY_READ_MASK | SecurityCommandHelper.SECURITY_POLICY_FULL_CONTROL_MASK;
        int clusterBitMask = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;


        return canPerformActionOnSecurityPolicy(spProps, creds, spBitMask, null) ||
                canPerformActionAtClusterLevel(creds, clusterBitMask, null);

    }

    /**
     * Returns true if user has admin permissions on the security policy
     */
    private boolean hasSecurityPolicyAclModify(Common.SecurityPolicyProperties spProps, CredentialsMsg creds) {

        int spBitMask = SecurityCommandHelper.SECURITY_POLICY_ADMIN_MASK;

        // Unlike the read checks, there is no cluster-level fallback here. Only the policy ACL or
        // admin credentials grant ACL modification.
        return canPerformActionOnSecurityPolicy(spProps, creds, spBitMask, null);
    }

    /**
     * Returns true if user has full-control permissions on the security policy
     */
    private boolean hasSecurityPolicyGenericPropertiesModify(Common.SecurityPolicyProperties spProps, CredentialsMsg creds) {

        int spBitMask = SecurityCommandHelper.SECURITY_POLICY_FULL_CONTROL_MASK;

        return canPerformActionOnSecurityPolicy(spProps, creds, spBitMask, null);
    }


    /**
     * General helper to check if a credential can perform a specific action
     */
    public boolean canPerformActionOnSecurityPolicy(Common.SecurityPolicyProperties spProps, CredentialsMsg creds,
            int actionMask, StringBuilder errorMsg) {
        // The ACL check comes before the admin check. So a policy without an ACL is denied even to
        // the cluster owner.
        if(spProps == null || creds == null)
            return false;

        // If the security policy does not have any ACL, deny access
        if(!spProps.hasAcl()){
            if(errorMsg != null)
                errorMsg.append("ACL Not Present for security policy " + spProps.getPolicyName());
            return false;
        }

        //check if user is admin.
        if(hasAdminCredentials(creds)) {
            return true;
        }

        /**
         * If root then necessary adjustments need to be made
         * if rejectRoot is enabled, root is denied
         * else if squashRoot is enabled, we can treat the user as nobody
         */
        int callerUid = creds.getUid();
        // Root handling runs after the admin check, because hasAdminCredentials applies the same
        // reject and squash rules itself.
        if(callerUid == 0) {
            if(isRejectRootEnabled()) {
                if(errorMsg != null)
                    errorMsg.append("Root cannot perform action since reject root is enabled");
                return false;
            }
            else if (isSquashRootEnabled()) {
                // Only the local reference is replaced. The policy ACL is then checked for uid
                // 65534 and gid 65534, not for root.
                creds = PolicyServerNobodyCredentials.getInstance();
            }
        }

        ACL acl = new ACL(spProps.getAcl());

        return acl.verifyPermissions(creds, actionMask, errorMsg);
    }

    /**
     * General helper to check if a credential can perform a specific action at cluster level
     */
    public boolean canPerformActionAtClusterLevel(CredentialsMsg creds,int actionMask, StringBuilder errorMsg) {
        if(creds == null) {
            if(LOG.isInfoEnabled())
                LOG.info("Credentials missing in the Request");

            // Only the first failure reason is kept when the builder already holds text.
            if(errorMsg != null && errorMsg.length() == 0)
                errorMsg.append("Credentials missing in the Request");
            return false;
        }

        //check if user is admin.
        if(hasAdminCredentials(creds)) {
            return true;
        }

        // Root gets the same reject and squash handling as on a security policy.
        if(creds.getUid() == 0) {
            if(isRejectRootEnabled()) {
                if(errorMsg != null && errorMsg.length() == 0)
                    errorMsg.append("Root cannot perform action since reject root is enabled");
                return false;
            }
            else if (isSquashRootEnabled()) {
                creds = PolicyServerNobodyCredentials.getInstance();
            }
        }

        if (getClusterAcl() == null) {
            //if we do not have valid acls at cluster level. we deny all access
            if(errorMsg != null && errorMsg.length() == 0)
                errorMsg.append("Missing Cluster ACLs");
            return false;
        }
        return getClusterAcl().verifyPermissions(creds, actionMask, errorMsg);
    }


    public boolean canPerformSecurityPolicyAction(CLDBProto.UserActions action, CredentialsMsg creds,
            SecurityPolicyProperties spProps) {

        if(action == null || creds == null){
            if(LOG.isDebugEnabled())
                LOG.debug("canPerformSecurityPolicyAction:action or creds is null");
            return false;
        }
        // Only these four policy actions are handled. Any other action is denied.
        switch(action) {
            case SecurityPolicyAclLookup:
                return hasSecurityPolicyAclReadPerms(spProps, creds);
            case SecurityPolicyGenericPropertiesLookup:
                return hasSecurityPolicyGenericReadPerms(spProps, creds);
            case SecurityPolicyAclModify:
                return hasSecurityPolicyAclModify(spProps, creds);
            case SecurityPolicyGenericPropertiesModify:
                return hasSecurityPolicyGenericPropertiesModify(spProps, creds);
            default:
                if(LOG.isErrorEnabled())
                    LOG.warn("canPerformSecurityPolicyAction: invalid action: " + action);
                return false;
        }
    }


    /**
     * Helper function to decide if user is an admin.
     *
     * @param creds
     *                User credentials
     * @return true if admin, false otherwise.
     */
    public boolean hasAdminCredentials(CredentialsMsg creds) {
        // Admin means the uid, after root handling, equals the cluster owner uid. Root is never
        // admin with reject root enabled. With squash root, it is admin only if the owner uid is
        // 65534. With neither flag, it is admin only if the owner uid is 0.
        if(creds == null)
            return false;
        int callerUid = creds.getUid();
        if(callerUid == 0) {
            if(isRejectRootEnabled()) {
                if(LOG.isDebugEnabled())
                    LOG.debug("hasAdminCredentials: root is not admin since reject root is enabled");
                return false;
            }
            else if (isSquashRootEnabled()) {
                creds = PolicyServerNobodyCredentials.getInstance();
                callerUid = creds.getUid();
            }
        }
        if(callerUid == getClusterOwnerUid())
            return true;
        return false;
    }

    /**
     * Reports only actions whose name starts with "SecurityPolicy", in UserActions order. A null
     * secPolProp gives an empty list. A prefixed action not handled by the switch is reported as
     * not allowed.
     */
    public List<PoilicyActionPermission> getUserPermissions(CredentialsMsg userCreds, SecurityPolicyProperties secPolProp) {
        List<PoilicyActionPermission> permissions = new ArrayList<>(UserActions.values().length);
        for(UserActions action:UserActions.values()) {
            String fieldname = action.name();
            boolean allow = false;
            if(action.name().startsWith("SecurityPolicy") && (secPolProp != null)) {
                allow = canPerformSecurityPolicyAction(action, userCreds, secPolProp);
                permissions.add(new PoilicyActionPermission(fieldname, allow));
            }
        }
        return permissions;
    }

}
