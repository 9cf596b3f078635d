/*
 * Checks the buds frame helpers on fixed inputs: reply validation, the byte order of ByteData,
 * command framing, CRC-16, MTU parsing and hex conversions.
 */
package com.talletia.sports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talletia.livebudsapp.devices.cmd.DenoiseCmd;
import com.talletia.livebudsapp.devices.cmd.StatusReplyData;
import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.ReplyDataParser;
import com.talletia.sports.ble.touchelx.data.ByteData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Frame rules: hex, little-endian fields, CRC, battery reply parsing and rejection. */
@RunWith(RobolectricTestRunner.class)
public class BudsFrameRulesTest {

    @Test
    public void batteryReplyTakesOnlyThreeValidLevels() {
        StatusReplyData reply = new StatusReplyData();
        // Only the first three-byte reply is accepted; the six-byte reply and the other three-byte
        // reply are refused.
        assertTrue(reply.checkAndParseReply("B7" + "28" + "E4"));
        assertFalse(reply.checkAndParseReply("FB040C020D01"));
        assertFalse(reply.checkAndParseReply("6528E4"));
    }

    @Test
    public void fieldsGoOnAirLittleEndianAndCommandsAreFramed() {
        // A two-byte field set from "ABCD" holds its bytes reversed (CD AB), while getHexString
        // and getInt read it back as ABCD and 43981.
        ByteData field = new ByteData(2).setData("ABCD");
        assertEquals("CDAB", Util.bytesToHexString(field.getByteArray()));
        assertEquals("ABCD", field.getHexString());
        assertEquals(0xABCD, field.getInt());
        // The framed command ends with its two arguments, 0C then 03, in that order.
        assertArrayEquals(Util.getHexBytes("FF030C0003"), new DenoiseCmd("0C", "03").createCommand());
        // 0x29B1 is the standard check value of CRC-16/CCITT-FALSE over the nine ASCII digits 1 to
        // 9.
        assertEquals(0x29B1, Util.getCrc16CcittFalseShortResult("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        assertEquals(244, ReplyDataParser.parseBtMTU("02F0F400").get(ReplyDataParser.KEY_MTU_TX));
        assertEquals(-1, Util.hexString2Decimal("ZZ"));
        assertEquals("1025", Util.hexString2Integer("01000205"));
    }
}
