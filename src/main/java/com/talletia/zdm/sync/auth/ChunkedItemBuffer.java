/*
 * Collects the pieces of one item that arrives split over several commands and joins them into one
 * string. receive sends the first command to handleFirstChunk, which records it, its target URI as
 * anchor and the expected total length. Later commands go to handleNextChunk, which checks the
 * name and anchor before appending. A command without the more-data marker ends the sequence, and
 * the matching item then gets the whole buffered text as its data.
 */
package com.talletia.zdm.sync.auth;

import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.syncml.model.Command;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.DataObject;

/**
 * 服务器发现数据将在多条消息里转送时，需要将他们的内容缓存起来，以便在一个统一的地方去处理他们。<br>
 * 在一个分块信息包里，在锚点ID和项目的数据都不是固定的情况下，完整性通过一个长度属性来鉴定。
 */
public final class ChunkedItemBuffer
{

  /**
   * 处理分块信息包的第一条命令
   */
  private Command firstItem;

  /**
   * item和子元素的锚点ID
   */
  private String anchorId;

  /**
   * 一个缓冲设备的有序字符，代表整个信息包。
   */
  private StringBuffer buffer;

  /**
   * 完整数据块的总的长度
   */
  private Long expectedLength = null;

  /**
   * 缓冲整个Item内容。
   */
  public ChunkedItemBuffer()
  {
    // Starting from reset leaves no first command, so the first receive call goes to
    // handleFirstChunk.
    reset();
  }

  private void trackLength(long length) {
      // 不做任何处理
  }

  /**
   * 处理第一个数据块。
   *
   * @param command 收到的命令
   * @return 0 表示命令不是分块数据, 213 表示已缓存, 500 表示错误。
   */
  private int handleFirstChunk(Command command)
  {
    // A command without the more-data marker is not chunked and returns 0 without changing any
    // state.
    if (!DmCommandFactory.hasMoreData(command)) {
      return 0;
    }

    CommandItem commandItem = DmCommandFactory.getFirstItem(command);

    this.anchorId = commandItem.getTarget().getUri();
    if (this.anchorId == null) {
      return 500;
    }

    this.expectedLength = DmCommandFactory.getLongValue(commandItem);
    if (this.expectedLength == null) {
      return 500;
    }

    this.firstItem = command;

    this.buffer.append(commandItem.getData().getValue());

    return 213;
  }

  /**
   * 除了第一数据块以外的已收到的数据处理。<br>
   * 如果命令名和锚点ID符合，则将数据添到缓冲设备中。
   *
   * @param command 找到的要么是数据信息包，要么是一个可能要重传已收到了数据的锚点ID的命令。
   * @return 213表示一切顺利, 500 表示错误，例如锚点ID对不上。
   */
  private int handleNextChunk(Command command)
  {
    // Every later piece must come in a command of the same name as the first one, compared
    // ignoring case.
    if (!this.firstItem.getName().equalsIgnoreCase(command.getName())) {
      return 500;
    }

    if (!DmCommandFactory.hasMoreData(command)) {
      return handleRetransmit(command);
    }

    CommandItem commandItem = DmCommandFactory.getFirstItem(command);

    String str = commandItem.getTarget().getUri();
    if ((str == null) || (!str.equals(this.anchorId))) {
      return 500;
    }

    this.buffer.append(commandItem.getData().getValue());
    trackLength(commandItem.getData().getValue().length());

    return 213;
  }

  private int handleRetransmit(Command command)
  {
    // The final piece is looked up by anchor ID among the command's items rather than taken as the
    // first item.
    CommandItem commandItem = DmCommandFactory.findItem(command, this.anchorId);
    if (commandItem == null) {
      return 500;
    }

    this.buffer.append(commandItem.getData().getValue());
    // The last piece hands the whole object on to the command's handler.
    commandItem.setData(new DataObject(this.buffer.toString()));

    return 213;
  }

  public int receive(Command command)
  {
    // Whether a first command is stored decides the path, so reset must run between items or a new
    // item's first piece is checked against the old anchor.
    if (this.firstItem == null) {
      return handleFirstChunk(command);
    }
    return handleNextChunk(command);
  }

  public boolean isComplete()
  {
    // Only valid after a first chunk was accepted, since expectedLength is null before that;
    // lengths are in characters, e.g. expected 10 with pieces of 4 and 6 gives true.
    return this.buffer.length() == this.expectedLength.longValue();
  }

  public void reset()
  {
    this.firstItem = null;
    this.anchorId = null;
    this.expectedLength = null;
    // Nulling firstItem routes the next receive back to handleFirstChunk.
    this.buffer = new StringBuffer();
  }

}
