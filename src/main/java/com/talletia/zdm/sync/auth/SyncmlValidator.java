/*
 * Static checks for the header fields of an incoming message, each throwing DmException on failure
 * and returning normally otherwise. Session and message IDs must be non-null and not blank after
 * trimming; a source or target must exist with a non-blank name or a non-null URI; DTD and
 * protocol versions must equal one of the listed supported values.
 */
package com.talletia.zdm.sync.auth;

import com.talletia.zdm.command.DmException;
import com.talletia.zdm.syncml.model.ProtocolVersion;
import com.talletia.zdm.syncml.model.SessionId;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.SyncmlConstants;
import com.talletia.zdm.syncml.model.Target;
import com.talletia.zdm.syncml.model.VerDtd;

public class SyncmlValidator
{
  /**
   * Versions are matched with equals called on these entries, so a null argument never matches and
   * is reported as "null".
   */
  public static final VerDtd[] supportedDtdVersions = { SyncmlConstants.VER_DTD_1, SyncmlConstants.VER_DTD_2, SyncmlConstants.VER_DTD_3 };

  public static final ProtocolVersion[] supportedProtocolVersions = { SyncmlConstants.VER_PROTO_1, SyncmlConstants.VER_PROTO_2, SyncmlConstants.VER_PROTO_3, SyncmlConstants.VER_PROTO_4, SyncmlConstants.VER_PROTO_5 };

  public static void validateSessionId(SessionId paramSessionId)
    throws DmException
  {
    // A session ID is blank when its string form trims to empty.
    if ((paramSessionId == null) || (paramSessionId.toString().trim().length() == 0)) {
      throw new DmException("Missing session ID");
    }
  }

  public static void validateSource(Source paramSource) throws DmException {
    boolean bool = paramSource != null;
    if (bool)
    {
      // Either a non-blank name or any non-null URI is enough for the source to pass.
      boolean bool1 = (paramSource.getName() != null) && (paramSource.getName().trim().length() != 0);
      boolean bool3 = paramSource.getUri() != null;

      if ((!bool1) && (!bool3))
      {
        bool = false;
      }
    }

    if (!bool) {
      // The message argument shows the URI, or "null" when the source itself is missing.
      throw new DmException("Invalid source({0})", new String[] { paramSource == null ? "null" : paramSource.getUri() });
    }
  }

  public static void validateTarget(Target paramTarget) throws DmException {
    boolean bool = paramTarget != null;
    if (bool)
    {
      // Same rule as for the source: a non-blank name or a non-null URI.
      boolean bool1 = (paramTarget.getName() != null) && (paramTarget.getName().trim().length() != 0);
      boolean bool3 = paramTarget.getUri() != null;

      if ((!bool1) && (!bool3))
      {
        bool = false;
      }
    }

    if (!bool) {
      throw new DmException("Invalid target ({0})", new String[] { paramTarget == null ? "null" : paramTarget.getUri() });
    }
  }

  public static void validateDtdVersion(VerDtd paramVerDtd)
    throws DmException
  {
    // Linear search over the three supported DTD versions; the first equal entry returns.
    for (int i = 0; i < supportedDtdVersions.length; i++) {
      if (supportedDtdVersions[i].equals(paramVerDtd)) {
        return;
      }
    }
    throw new DmException("DTD ver {0} not supported", new String[] { paramVerDtd == null ? "null" : paramVerDtd.toString() });
  }

  public static void validateProtocolVersion(ProtocolVersion paramProtocolVersion)
    throws DmException
  {
    // The five supported protocol versions are searched the same way.
    for (int i = 0; i < supportedProtocolVersions.length; i++) {
      if (supportedProtocolVersions[i].equals(paramProtocolVersion)) {
        return;
      }
    }
    throw new DmException("Protocol ver {0} not supported", new String[] { paramProtocolVersion == null ? "null" : paramProtocolVersion.toString() });
  }

  public static void validateMessageId(String paramString)
    throws DmException
  {
    // Whitespace-only IDs count as missing, e.g. "  " throws just like null.
    if ((paramString == null) || (paramString.trim().length() == 0))
      throw new DmException("Missing message ID");
  }
}
