/*
 * Holds one device-management account: server address, port, connection reference, client and
 * server credentials, and the tree path where each value is stored. Both constructors call init,
 * which takes the account root from the engine state and builds every absolute path from it
 * through updatePaths. loadFrom then reads each value through a StateSerializer at those paths,
 * and writeAuthData writes the two byte-array fields back as Base64 text. reloadAccount moves the
 * account to the root that holds a given ServerID in an XML tree but only recomputes paths, so the
 * values need reloading afterwards.
 */
package com.talletia.zdm.account;

import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.util.id.Base64;
import com.talletia.zdm.core.tree.NodeTree;
import com.talletia.zdm.core.tree.TreeNode;
import com.talletia.zdm.tree.property.LeafNode;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.engine.tree.store.StateSerializer;
import com.talletia.zdm.core.tree.store.TreeException;
import com.talletia.zdm.core.tree.loader.XmlTreeLoader.XmlTree;
import com.talletia.zdm.core.tree.loader.XmlTreeLoader;
import com.talletia.zdm.util.log.Logger;

import java.io.Serializable;

public class DmAccount implements Serializable {

    /**
     * Starts as the fifteen relative suffixes; updatePaths overwrites each slot with its absolute
     * path, in the same index order as the constructor lists them.
     */
    private String[] relativePaths;
    private String accountKey;
    private String accountId;
    private String addrPath;
    private String addrTypePath;
    private String portPath;
    private String connRefPath;
    private String serverIdPath;
    private String serverSecretPath;
    private String serverDataPath;
    private String serverNamePath;
    private String clientNamePath;
    private String clientSecretPath;
    private String clientDataPath;
    private String authPrefPath;
    private String namePath;
    private String clientTypePath;
    private String serverTypePath;
    /**
     * Prefix for every stored path; setAccountRoot changes it, but the path fields only follow
     * once updatePaths runs.
     */
    private String rootPath;
    private String address;
    private String addressType;
    private String connRef;
    private String serverId;
    private String serverSecret;
    private String serverName;
    private String clientName;
    private String clientSecret;
    private String authPref;
    private String name;
    private String clientType;
    private String serverType;
    /**
     * Kept decoded here; in the tree these two values are Base64 text, see setServerDataEncoded,
     * setClientDataEncoded and writeAuthData.
     */
    private byte[] serverData;
    private byte[] clientData;
    /**
     * -1 marks a port not yet set when the no-argument constructor is used.
     */
    private int port = -1;

    public DmAccount() {
        relativePaths = (new String[] {
        			"/AppAddr/SrvAddr/Addr",
        			"/AppAddr/SrvAddr/AddrType",
        			"/AppAddr/SrvAddr/Port/Port/PortNbr",
        			"/ToConRef/SrvAddr/ConRef", 
        			"/ServerID",
        			"/AppAuth/Server/AAuthSecret",
        			"/AppAuth/Server/AAuthData",
        			"/AppAuth/Server/AAuthName",
        			"/AppAuth/Client/AAuthName", 
        			"/AppAuth/Client/AAuthSecret",
        			"/AppAuth/Client/AAuthData", 
        			"/AAuthPref", 
        			"/Name",
        			"/AppAuth/Client/AAuthType", 
        			"/AppAuth/Server/AAuthType" 
        });
        init();
    }

    /**
     * Stores the given values directly; init afterwards sets only the root, id, key and paths, so
     * these values stay as given.
     */
    public DmAccount(String address, String addressType, int port, String connRef, String serverId, String serverSecret,
            byte[] serverData, String clientName, String clientSecret, byte[] clientData, String authPref, String name,
            String clientType, String serverType) {
        relativePaths = (new String[] { "/AppAddr/SrvAddr/Addr", "/AppAddr/SrvAddr/AddrType",
                "/AppAddr/SrvAddr/Port/Port/PortNbr", "/ToConRef/SrvAddr/ConRef", "/ServerID",
                "/AppAuth/Server/AAuthSecret", "/AppAuth/Server/AAuthData", "/AppAuth/Server/AAuthName",
                "/AppAuth/Client/AAuthName", "/AppAuth/Client/AAuthSecret", "/AppAuth/Client/AAuthData",
                "/AAuthPref", "/Name", "/AppAuth/Client/AAuthType", "/AppAuth/Server/AAuthType" });
        this.address = address;
        this.addressType = addressType;
        this.port = port;
        this.connRef = connRef;
        this.serverId = serverId;
        this.serverSecret = serverSecret;
        this.serverData = serverData;
        this.clientName = clientName;
        this.clientSecret = clientSecret;
        this.clientData = clientData;
        this.authPref = authPref;
        this.name = name;
        this.clientType = clientType;
        this.serverType = serverType;
        init();
    }

    // Maps the stored auth type to its SyncML form
    private String toAuthType(String auth) {
        // Matching ignores case and accepts either the short name or the SyncML name, so "digest"
        // gives "syncml:auth-md5"; any other text gives "none", and a null type throws
        // NullPointerException.
        if (auth.equalsIgnoreCase("HMAC") || auth.equalsIgnoreCase("syncml:auth-MAC"))
            return "syncml:auth-MAC";
        if (auth.equalsIgnoreCase("DIGEST") || auth.equalsIgnoreCase("syncml:auth-md5"))
            return "syncml:auth-md5";
        if (auth.equalsIgnoreCase("BASIC") || auth.equalsIgnoreCase("syncml:auth-basic"))
            return "syncml:auth-basic";
        return "none";
    }

    // Depth-first search for a leaf named key whose data equals value; returns that leaf's path
    String findValue(TreeNode<DmNode> node, String key,
            String value) {
        // Children are visited in order and the first match anywhere in the subtree wins, so if
        // two accounts share a ServerID the earlier one is returned.
        for (TreeNode<DmNode> nodeItor : node.getChildren()) {
            System.out.println(nodeItor.toString());
            if (nodeItor.getValue().isLeaf()) {
                String nodeKey = nodeItor.getValue().getName();
                if (nodeKey.equals(key)) {
                    // Leaf data is turned into text with the platform default charset before the
                    // exact, case-sensitive comparison.
                    String nodeData = new String (
                            ((LeafNode) nodeItor.getValue()).getData());
                    if (nodeData.equals(value))
                        return nodeItor.getValue().getPath();
                }
            } else {
                // Inner nodes are searched recursively; a null result means nothing matched below,
                // and the loop moves on to the next sibling.
                String returnValue = findValue(nodeItor, key, value);
                if (returnValue!= null)
                    return returnValue;
            }
        }

        return null;
    }

    /**
     * Returns the parent of the matching ServerID leaf, so "./DMAcc/acc1/ServerID" gives
     * "./DMAcc/acc1". A match is required: a null from findValue makes lastIndexOf throw
     * NullPointerException.
     */
    protected String getServerRootPath(String serverID, NodeTree<DmNode> tree) {
        String inodepath = findValue(tree.getRoot(), "ServerID", serverID);
        int nLast = inodepath.lastIndexOf("/");
        return inodepath.substring(0, nLast);
    }

    public void init() {
        Logger.debug(this, "DMACC accountInit");
        // All three values are read again from the engine singleton's state each time init runs;
        // the root comes from the info's getVersion value.
        rootPath = DmEngine.getInstance().getState().getInfo().getVersion();
        accountId = DmEngine.getInstance().getState().getInfo().getAppId();
        accountKey = DmEngine.getInstance().getState().getInfo().getToken();
        // Paths are built last because they depend on the rootPath set above.
        updatePaths();
    }

    public void setPort(int port) {
        this.port = port;
        Logger.debug(this, "DMACC portNumber" + port);
    }

    public void writeAuthData(StateSerializer hs) {
        // Both byte arrays are written as Base64 text to the paths computed by updatePaths;
        // loadFrom reverses this through the Encoded setters.
        hs.write(serverDataPath, new String (Base64.encode(getServerData())));
        hs.write(clientDataPath, new String (Base64.encode(getClientData())));
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void reloadAccount(String serverId, String data) {
        // Only the paths change here: field values keep what they held for the old root until
        // loadFrom is called again.
        XmlTree xmlTree = XmlTreeLoader.parse(data);
        try {
            NodeTree<DmNode> nodeTree = xmlTree.getNodeTree();
            String de = getServerRootPath(serverId, nodeTree);
            Logger.info("currentAccount =" + de);
            setAccountRoot(de);
            updatePaths();
        } catch (TreeException e) {
            Logger.error(this,"==============reloadDMAcc exception=============");
            e.printStackTrace();
        }
    }

    public void setClientData(byte[] clientData) {
        this.clientData = clientData;
    }

    public void updatePaths() {
         // Each line both updates a named path field and overwrites the matching slot of
         // relativePaths. With rootPath "./DMAcc/acc1", addrPath becomes
         // "./DMAcc/acc1/AppAddr/SrvAddr/Addr"; a null rootPath is appended as the text "null".
         relativePaths[0] = addrPath = (new StringBuilder()).append(rootPath).append("/AppAddr/SrvAddr/Addr").toString();
         relativePaths[1] = addrTypePath = (new StringBuilder()).append(rootPath).append("/AppAddr/SrvAddr/AddrType").toString();
         relativePaths[2] = portPath = (new StringBuilder()).append(rootPath).append("/AppAddr/SrvAddr/Port/Port/PortNbr").toString();
         relativePaths[3] = connRefPath = (new StringBuilder()).append(rootPath).append("/ToConRef/SrvAddr/ConRef").toString();
         relativePaths[4] = serverIdPath = (new StringBuilder()).append(rootPath).append("/ServerID").toString();
         relativePaths[5] = serverSecretPath = (new StringBuilder()).append(rootPath).append("/AppAuth/Server/AAuthSecret").toString();
         relativePaths[6] = serverDataPath = (new StringBuilder()).append(rootPath).append("/AppAuth/Server/AAuthData").toString();
         relativePaths[7] = serverNamePath = (new StringBuilder()).append(rootPath).append("/AppAuth/Server/AAuthName").toString();
         relativePaths[8] = clientNamePath = (new StringBuilder()).append(rootPath).append("/AppAuth/Client/AAuthName").toString();
         relativePaths[9] = clientSecretPath = (new StringBuilder()).append(rootPath).append("/AppAuth/Client/AAuthSecret").toString();
         relativePaths[10] = clientDataPath = (new StringBuilder()).append(rootPath).append("/AppAuth/Client/AAuthData").toString();
         relativePaths[11] = authPrefPath = (new StringBuilder()).append(rootPath).append("/AAuthPref").toString();
         relativePaths[12] = namePath = (new StringBuilder()).append(rootPath).append("/Name").toString();
         relativePaths[13] = clientTypePath = (new StringBuilder()).append(rootPath).append("/AppAuth/Client/AAuthType").toString();
         relativePaths[14] = serverTypePath = (new StringBuilder()).append(rootPath).append("/AppAuth/Server/AAuthType").toString();
         Logger.debug(this, "DMACC PATHS updated,current account is" + rootPath);
    }

    public void setClientDataEncoded(String str) {
        clientData = Base64.decode(str);
    }

    public void loadFrom(StateSerializer hs) {
        // Reads use the current path fields, so after setAccountRoot, updatePaths must run first
        // or the old account's values are read.
        Logger.error(this, "accUserNamePath = "+clientNamePath);
        setClientName(hs.read(clientNamePath));
        setClientDataEncoded(hs.read(clientDataPath));
        setAddress(hs.read(addrPath));
        setServerId(hs.read(serverIdPath));
        setAddressType(hs.read(addrTypePath));
        setServerSecret(hs.read(serverSecretPath));
        // Integer.parseInt throws NumberFormatException if the stored port is missing or not a
        // number; fields set on the lines above stay changed, and those below keep their old
        // values.
        setPort(Integer.parseInt(hs.read(portPath)));
        setConnRef(hs.read(connRefPath));
        setName(hs.read(namePath));
        setServerAuthType(hs.read(serverTypePath));
        setClientAuthType(hs.read(clientTypePath));
        setServerDataEncoded(hs.read(serverDataPath));
        setServerName(hs.read(serverNamePath));
        setClientSecret(hs.read(clientSecretPath));
        setAuthPref(hs.read(authPrefPath));
    }

    public void setServerData(byte[] serverData) {
        this.serverData = serverData;
    }

    public String getClientName() {
        return clientName;
    }

    public void setAddress(String address) {
        this.address = address;
        Logger.debug(this, "DMACC setAddress"+address);
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
        Logger.debug(this, "DMACC serverId"+serverId);
    }

    public byte[] getClientData() {
        return clientData;
    }

    public String getAddress() {
        return address;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerSecret(String serverSecret) {
        this.serverSecret = serverSecret;
    }

    public String getServerSecret() {
        return serverSecret;
    }

    public void setConnRef(String connRef) {
        this.connRef = connRef;
    }

    /**
     * Mapped on each call from the raw stored string; a null serverType makes toAuthType throw.
     */
    public String getServerAuthType() {
        return toAuthType(serverType);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientAuthType() {
        return toAuthType(clientType);
    }

    public void setServerAuthType(String serverType) {
        this.serverType = serverType;
    }

    public void setClientAuthType(String clientType) {
        this.clientType = clientType;
    }

    public byte[] getServerData() {
        return serverData;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerDataEncoded(String str) {
        serverData = Base64.decode(str);
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setAuthPref(String authPref) {
        this.authPref = authPref;
    }

    public void setAccountRoot(String accountRoot) {
        rootPath = accountRoot;
    }

    // Names the session and authenticators use for the account values.

    public String getUsername() {
        return getClientName();
    }

    public String getPassword() {
        return getClientSecret();
    }

    /**
     * getNonce, getClientNonce and getSecret all return the same clientData array, so
     * setClientNonce or setClientData changes what all three return.
     */
    public byte[] getNonce() {
        return getClientData();
    }

    public byte[] getClientNonce() {
        return getClientData();
    }

    public void setClientNonce(byte[] nonce) {
        setClientData(nonce);
    }

    public byte[] getSecret() {
        return getClientData();
    }

    public String getServerUsername() {
        return getServerName();
    }

    public String getServerPassword() {
        return getServerSecret();
    }

    /**
     * Shares serverData with getServerData; setServerNonce replaces it.
     */
    public byte[] getServerNonce() {
        return getServerData();
    }

    public void setServerNonce(byte[] nonce) {
        setServerData(nonce);
    }

    /**
     * getRealm and getServerUsername both return serverName.
     */
    public String getRealm() {
        return getServerName();
    }

    /**
     * Returns the server secret, the same value as getServerPassword.
     */
    public String getContact() {
        return getServerSecret();
    }

    /**
     * Gives the client auth type already mapped by toAuthType, not the raw stored string.
     */
    public String getAuthType() {
        return getClientAuthType();
    }

    public String getServerUri() {
        return getAddress();
    }

    /** The server id: the principal the tree ACLs name. */
    public String getSerializer() {
        return getServerId();
    }
}
