/*
 * Static helpers that build and query the SyncML-style model objects a DM session exchanges: typed
 * data items, Alert and batch commands, device-info commands, and credentials derived from the
 * server's auth header. The query helpers scan command arrays or item lists by type, id, target
 * URI or flag, and return either the first match or a new list. createStringItem and
 * createDataItem feed both DevInfo builders. A batch built with a null id gets id "1", which is
 * the id findBatchCommand searches for.
 */
package com.talletia.zdm.command;

import com.talletia.zdm.deviceinfo.DeviceInfo2;
import com.talletia.zdm.util.id.Base64;
import com.talletia.zdm.util.id.SecurityUtil;
import com.talletia.zdm.syncml.model.Alert;
import com.talletia.zdm.syncml.model.AuthHeader;
import com.talletia.zdm.syncml.model.AuthInfo;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.Command;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.DataObject;
import com.talletia.zdm.syncml.model.DevInfoCommand;
import com.talletia.zdm.syncml.model.IdentifiedCommand;
import com.talletia.zdm.syncml.model.IntValue;
import com.talletia.zdm.syncml.model.MessageId;
import com.talletia.zdm.syncml.model.Nonce;
import com.talletia.zdm.syncml.model.ResponseMessage;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.SyncCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DmCommandFactory {
    /**
     * Picks the item format from the text of the value: anything Integer.parseInt accepts is
     * "int", and "true" or "false" in any case is "bool". Everything else is "chr". For example,
     * "42" gives int and "TRUE" gives bool, while "4.5" and "3000000000" (beyond int range) give
     * chr. dataValue must be a String or null because of the cast; a null value fails the parse
     * and ends up as chr.
     */
    public static CommandItem createDataItem(String sourceValue,
            Object dataValue) {
        DataObject data;
        AuthMeta meta;
        String value = (String) dataValue;
        try {
            // The parsed number is thrown away and the data keeps the original text, so "007" is
            // stored as written.
            Integer.parseInt(value);
            data = new DataObject(value);
            meta = new AuthMeta();
            meta.setFormat("int");
        } catch (Exception e) {
            if ("true".equalsIgnoreCase(value)
                    || "false".equalsIgnoreCase(value)) {
                data = new DataObject(value);
                meta = new AuthMeta();
                meta.setFormat("bool");
            } else {
                data = new DataObject(value);
                meta = new AuthMeta();
                meta.setFormat("chr");
            }
        }
        // The item has no target, only a source holding the path or key, and its flag is false.
        return new CommandItem(null, new Source(sourceValue), meta, data,
                false);
    }

    public static CommandItem createStringItem(String sourceValue,
            String stringValue) {
        DataObject data = new DataObject(stringValue);
        AuthMeta meta = new AuthMeta();
        meta.setFormat("chr");
        return new CommandItem(null, new Source(sourceValue), meta, data,
                false);
    }

    /**
     * Returns the first item whose flag is set, in list order. Returns null when the command is
     * not a Command or when no item is flagged.
     */
    public static CommandItem getFirstItem(SyncCommand command) {
        if (!(command instanceof Command)) {
            return null;
        }
        for (CommandItem item : ((Command) command).getItems()) {
            if (item.isFlagged()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Does the same scan as getFirstItem, but only reports whether a flagged item exists.
     */
    public static boolean hasMoreData(SyncCommand command) {
        if (!(command instanceof Command)) {
            return false;
        }
        for (CommandItem item : ((Command) command).getItems()) {
            if (item.isFlagged()) {
                return true;
            }
        }
        return false;
    }

    public static Nonce createBlankCommand() {
        return new Nonce(SecurityUtil.randomPrintableBytes());
    }

    /**
     * Compares itemName exactly against each item's target URI and returns the first hit. itemName
     * must be non-null because equals is called on it. Returns null for a non-Command or when
     * nothing matches.
     */
    public static CommandItem findItem(SyncCommand command, String itemName) {
        if (!(command instanceof Command)) {
            return null;
        }
        for (CommandItem item : ((Command) command).getItems()) {
            if (itemName.equals(item.getTargetUri())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the size carried in the item's meta, or null when the item has no meta.
     */
    public static Long getLongValue(CommandItem item) {
        AuthMeta meta = item.getMeta();
        if (meta == null) {
            return null;
        }
        Long lv = meta.getSize();
        return lv;
    }

    /**
     * Builds an Alert with the given code and no items.
     */
    public static Alert createCommand(
            MessageId msgId, boolean noResult,
            Cred credentials, int alertCode) {
        return new Alert(
                msgId, noResult,
                credentials, alertCode, null);
    }

    /**
     * The single item's meta has format "int", its type set from value and mark "indeterminate".
     * The type argument becomes the item's data, and metaFormat, when non-null, becomes its
     * source. The Alert uses code 1226, has no credentials and carries the title.
     */
    public static Alert createProgressCommand(
            MessageId msgId, String value, String type,
            String title, String metaFormat) {
        Source source;
        CommandItem[] commandData = new CommandItem[1];
        AuthMeta meta = new AuthMeta();
        meta.setFormat("int");
        meta.setType(value);
        meta.setMark("indeterminate");
        if (metaFormat != null) {
            source = new Source(metaFormat);
        } else {
            source = null;
        }
        commandData[0] = new CommandItem(null, source, meta, new DataObject(type), false);
        Alert progressCmd = new Alert(
                msgId, false, null, 1226, commandData);
        progressCmd.setTitle(title);
        return progressCmd;
    }

    /**
     * Keeps commands that are instances of type, so subclasses match too. Input order is
     * preserved, and an empty array gives an empty list.
     */
    public static ArrayList<SyncCommand> filterByType(SyncCommand[] cmds,
            Class<?> type) {
        ArrayList<SyncCommand> result = new ArrayList<SyncCommand>();
        for (int i=0;i< cmds.length;i++) {
            if (type.isInstance(cmds[i])) {
                result.add(cmds[i]);
            }
        }
        return result;
    }

    /**
     * Keeps IdentifiedCommand entries whose id equals msgId and skips every other command kind.
     */
    public static ArrayList<SyncCommand> filterByTarget(SyncCommand[] cmds,
            MessageId msgId) {
        ArrayList<SyncCommand> result = new ArrayList<SyncCommand>();
        for (int i=0;i< cmds.length;i++) {
            if (cmds[i] instanceof IdentifiedCommand) {
                if (((IdentifiedCommand) cmds[i]).getId().equals(msgId)) {
                    result.add(cmds[i]);
                }
            }
        }
        return result;
    }

    public static ArrayList<SyncCommand> filterByTypeAndTarget(
            SyncCommand[] cmds, Class<?> type, MessageId msgId) {
        // Filters by id first and copies the survivors into an array, so filterByType can be
        // reused unchanged; order is kept through both passes.
        ArrayList<SyncCommand> temp = filterByTarget(cmds, msgId);
        SyncCommand[] temp2 = new SyncCommand[temp.size()];
        for (int i=0; i< temp2.length;i++) {
            temp2[i] = temp.get(i);
        }
        return filterByType(temp2, type);
    }

    /**
     * Returns null when there is no header. The credential value depends on the header's auth
     * type: Base64 of "user:password" for basic, the nested MD5 digest below for md5, and plain
     * "user:password" for any other type, including MAC.
     */
    public static Cred createAuthCredentials(
            AuthHeader authHeader, String user, String password) {
        Cred cred;
        if (authHeader == null) {
            return null;
        }
        String authType = authHeader.getAuthType();
        // A null user or password becomes the text "null" through string concatenation.
        String authorInfo = user + ":" + password;
        // other auth types send "user:password" as it is
        String alertCode = authorInfo;
        if ("syncml:auth-basic".equals(authType)) {
            // getBytes() with no charset argument uses the platform default encoding.
            alertCode = new String(Base64.encode(authorInfo.getBytes()));
        } else if ("syncml:auth-md5".equals(authType)) {
            byte[] nonce = authHeader.getNonce().getBytes();
            // An absent or empty nonce leaves only the token and the separator in the digest
            // input.
            if (nonce == null || nonce.length == 0) {
                nonce = new byte[0];
            } else {
                String encoding = authHeader.getFormat();
                // Only the "b64" format decodes the nonce; any other format uses the nonce bytes
                // as given.
                if ("b64".equals(encoding)) {
                    nonce = Base64.decode(nonce);
                }
            }
            // b64(md5(b64(md5(user:password)) + ":" + nonce))
            byte[] md5 = SecurityUtil.md5(authorInfo.getBytes());
            byte[] token = Base64.encode(md5);
            // The buffer holds the token bytes, one separator byte, then the nonce bytes. For
            // example, a 24-byte token and an 8-byte nonce give 33 bytes.
            byte[] temp = new byte[(token.length + 1) + nonce.length];
            System.arraycopy(token, 0, temp, 0, token.length);
            // 58 is the ASCII code of the colon that the formula above places between token and
            // nonce.
            temp[token.length] = (byte) 58;
            System.arraycopy(nonce, 0, temp, token.length + 1, nonce.length);
            alertCode = new String(Base64.encode(SecurityUtil.md5(temp)));
        } else if ("syncml:auth-MAC".equals(authType)) {
        }
        AuthMeta meta2 = new AuthMeta();
        meta2.setType(authType);
        // The credential meta names the auth type but carries no nonce.
        meta2.setNonce((Nonce) null);
        AuthInfo authInfo = new AuthInfo(meta2, alertCode);
        cred = new Cred(authInfo);
        return cred;
    }

    /**
     * A null id defaults to "1". The alert code is wrapped in an IntValue, and the remaining
     * optional parts stay null.
     */
    public static BatchCommand createAlCommand(MessageId bid,
            String sessionId, String targetName, String napId,
            CommandData msgRefId, int alertCode) {
        BatchCommand cmd;
        if (bid == null) {
            bid = new MessageId("1");
        }
        cmd = new BatchCommand(bid,
                sessionId, targetName, napId, msgRefId, null, null,
                null, new IntValue(alertCode), null);
        return cmd;
    }

    /**
     * Builds exactly five chr items, for DevId, Mod, Man, Lang and DmV; unlike createDevInfo, it
     * ignores the extras map.
     */
    public static DevInfoCommand createDevInfoHeader(
            MessageId msgId, DeviceInfo2 myDeviceInfo) {
        CommandItem[] info = new CommandItem[5];
        info[0] = createStringItem("./DevInfo/DevId",
                myDeviceInfo.getDevId());
        info[1] = createStringItem("./DevInfo/Mod",
                myDeviceInfo.getMod());

        info[2] = createStringItem("./DevInfo/Man",
                myDeviceInfo.getMan());
        info[3] = createStringItem("./DevInfo/Lang",
                myDeviceInfo.getLang());
        info[4] = createStringItem("./DevInfo/DmV",
                myDeviceInfo.getDmVersion());
        return new DevInfoCommand(msgId, false,
                null, null, info);

    }

    /**
     * Returns the first BatchCommand whose id is "1", the same id createAlCommand assigns when
     * given null, or null when there is none.
     */
    public static BatchCommand findBatchCommand(ResponseMessage response) {
        ArrayList<SyncCommand> cmdList = response.getCommands();
        ArrayList<SyncCommand> result = filterByTypeAndTarget(cmdList.toArray(new SyncCommand[cmdList.size()]),
                BatchCommand.class, new MessageId("1"));
        if (result.isEmpty()) {
            return null;
        }
        return (BatchCommand) result.get(0);
    }

    /**
     * Returns true for a null or empty list. Returns false as soon as an entry is not named as a
     * BatchCommand or carries status 401 or 407. The name check runs first, so the cast that
     * follows only ever sees batch commands.
     */
    public static boolean allStatusOk(List<SyncCommand> statusList) {
        if (statusList == null) {
            return true;
        }
        for (int i = 0; statusList != null && i < statusList.size(); i++) {
            if (!BatchCommand.NAME.equals(statusList.get(i)
                    .getName())) {
                return false;
            }
            // a challenge asks for credentials again: the session goes on through the auth path
            int code = ((BatchCommand) statusList.get(i)).getStatusCode();
            if (code == 401 || code == 407) {
                return false;
            }
        }
        return true;
    }

    public static DevInfoCommand createDevInfo(MessageId msgId,
            DeviceInfo2 info) {
        int n = 5;
        // The array has room for the five fixed items plus one item per extras entry.
        CommandItem[] items =new CommandItem[info.getExtras().size() + n];
        items[0] = createStringItem("./DevInfo/DevId",
                info.getDevId());
        items[1] = createStringItem("./DevInfo/Mod",
                info.getMod());

        items[2] = createStringItem("./DevInfo/Man",
                info.getMan());
        items[3] = createStringItem("./DevInfo/Lang",
                info.getLang());
        items[4] = createStringItem("./DevInfo/DmV",
                info.getDmVersion());

        // The loop runs extras.size() times, matching the number of keys, and each value passes
        // through createDataItem to take its format from its text. Item order follows the key
        // iteration order of the extras map.
        Iterator it = info.getExtras().keySet().iterator();
        while (n < items.length) {
            String key = (String) it.next();
            items[n] = createDataItem(key, info.getExtras().get(key));
            n++;
        }
        return new DevInfoCommand(msgId, false,
                null, null, items);

    }
}
