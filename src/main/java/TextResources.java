/*
 * Loads text ids 10 to 43 in order from one resource and returns them by id; other ids, or ids not
 * reached after a read failure, give null.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

public final class TextResources {
  private Hashtable texts = new Hashtable();

  public final void loadTexts() {
    try {
      DataInputStream textsDIS = new DataInputStream(
        this.getClass().getResourceAsStream("/text")
      );
                            
      // Strings are read back-to-back, so id order must match resource order.
      for (int i = 10; i <= 43; i++) {
        texts.put(new Integer(i), textsDIS.readUTF());
      }

      textsDIS.close();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public final String getText(int ID) {
    return ((String) texts.get(new Integer(ID)));
  }
}
