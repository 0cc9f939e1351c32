/*
 * Unit tests for the app's byte and text formats. They check that packets with string, integer and
 * byte fields survive going to bytes and back, and that malformed bytes are refused. They check
 * that a saved page record reads back whole or by its ids alone, which ids the record filter
 * matches, and how markup is split into tokens and tags into attributes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public final class RulesTest
{
  @Test
  public void packetsAndTheirFieldsGoOutAndComeBack() throws Exception
  {
    // Two packets written one after the other into one body; parseAll must find both.
    PacketBundle first = new PacketBundle((short)922);
    first.flags = 7;
    // A non-ASCII character checks that strings keep their encoding.
    first.addItem(new Attribute((short)2, "http://h/ä"));
    first.addItem(new Attribute((short)6, -2));
    PacketBundle second = new PacketBundle((short)923);
    // Byte 255 checks that byte fields keep values above 127.
    second.addItem(new Attribute((short)2, new byte[] { 0, 1, (byte)255 }));
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(first.toBytes());
    body.write(second.toBytes());

    PacketBundle[] read = PacketBundle.parseAll(body.toByteArray());
    assertEquals(2, read.length);
    assertEquals(922, read[0].packetId);
    assertEquals(7, read[0].flags);
    assertEquals("http://h/ä", read[0].getString((short)2));
    assertEquals(-2, read[0].getInteger((short)6).intValue());
    assertEquals(923, read[1].packetId);
    assertArrayEquals(new byte[] { 0, 1, (byte)255 }, read[1].getBytes((short)2));
    // Asking for a field the packet does not hold gives null.
    assertNull(read[1].getString((short)5));
  }

  @Test
  public void aWrongFirstByteOrAFieldLongerThanTheBodyIsRefused() throws Exception
  {
    byte[] good = new PacketBundle((short)200).toBytes();
    byte[] wrongStart = good.clone();
    // A packet whose first byte is 3 must not be read.
    wrongStart[0] = 3;
    PacketBundle packet = new PacketBundle((short)200);
    packet.addItem(new Attribute((short)1, "1.0"));
    byte[] tooLong = packet.toBytes();
    tooLong[12] = 100; // the field's length, past the 9 bytes of the body
    for (byte[] bytes : Arrays.asList(wrongStart, tooLong))
    {
      try
      {
        PacketBundle.parseAll(bytes);
        fail("read " + Arrays.toString(bytes));
      }
      catch (Exception e)
      {
        // fail throws an AssertionError, which catch (Exception) does not catch, so a packet that
        // reads without error still fails the test.
        assertTrue(e instanceof IOException);
      }
    }
  }

  @Test
  public void aSavedPageIsReadBackWholeOrByItsIds() throws Exception
  {
    // The parent id given here is -1, as the assertions below read back.
    PageInfo info = new PageInfo("http://h/a", 1, -1, 0);
    info.title = "A";
    info.pageId = 5;
    byte[] record = PageInfo.serialize(info);

    PageInfo page = Browser.parsePage(record);
    assertEquals(5, page.pageId);
    assertEquals(-1, page.parentId);
    assertEquals("http://h/a", page.url);
    assertEquals("A", page.title);
    assertNull(page.author);
    assertNull(page.description);

    // parseEntry reads only the ids: the URL stays null.
    PageInfo entry = Browser.parseEntry(record);
    assertEquals(5, entry.pageId);
    assertEquals(-1, entry.parentId);
    assertNull(entry.url);
  }

  @Test
  public void theRecordFilterMatchesByPageIdOrByParentId() throws Exception
  {
    PageInfo info = new PageInfo("http://h/a", 1, 3, 0);
    info.pageId = 5;
    byte[] record = PageInfo.serialize(info);
    // The first argument chooses the id compared: 1 matches on the page id (5), 0 on the parent id
    // (3).
    assertTrue(new MediaItem(1, 5).matches(record));
    assertFalse(new MediaItem(1, 3).matches(record));
    assertTrue(new MediaItem(0, 3).matches(record));
    assertFalse(new MediaItem(0, -1).matches(record));
    // Five bytes that are not a page record give no match rather than an exception.
    assertFalse(new MediaItem(1, 5).matches(new byte[] { 0, 0, 0, 5, 0 }));
  }

  @Test
  public void markupIsSplitIntoTextAndTagsAndTagsIntoAttributes()
  {
    Vector tokens = Attribute.parse(new StringReader(" <p>Hello <a href=\"b.html\">B</a> end "));
    // Leading and trailing blanks of the whole input are dropped, but inner text such as "Hello "
    // keeps its space.
    assertEquals(Arrays.asList("<p>", "Hello ", "<a href=\"b.html\">", "B", "</a>", " end"), tokens);
    // The tag name is dropped, and single-quoted or unquoted values come back in double quotes.
    assertEquals(Arrays.asList("url=\"x.html\"", "id=\"a b\"", "n=\"3\""),
        Attribute.parseAttributes("<prefetch url=\"x.html\" id='a b' n=3>"));
  }
}
