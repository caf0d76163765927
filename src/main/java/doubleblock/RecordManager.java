/*
 * Wraps one MIDP record store opened by name, letting callers append, overwrite or read byte
 * records by record ID, test for emptiness and close it. If opening fails, the exception is only
 * printed and store stays null, so each later call throws.
 */
package doubleblock;

import javax.microedition.rms.RecordStore;

class RecordManager
{
// 存储数据的记录存储
  private RecordStore store=null;
  byte[] recordData=null;
// 打开指定名称的记录存储，不存在时自动创建
  RecordManager(String recordStoreName)
  {
    try
    {
      // 当调用openRecordStore方法打开一个不存在的记录存储时，它会自动创建这个记录存储。
      // 之后，任何openRecordStore方法都可以使用这个名字访问该记录存储了。
      // 第二参数，若代表该record不存在，是否建立record，参数boolean：true：建立，false：不建立
      store = RecordStore.openRecordStore(recordStoreName, true);
    }
    catch (Exception ex1)
    {
      ex1.printStackTrace();
    }
  }

// 记录存档变量，格式为byte[]型，data为存档内容
  public void writeRecord(int recordid,byte[] data) throws Exception
  {
      // The record ID must already exist, so a new record goes through appendRecord first.
      store.setRecord(recordid, data, 0, data.length);
  }

  // 读取record格式为byte[]，getRecord的参数为存档的记录ID（int），会将存档转换为byte[]格式
  public byte[] readRecord(int recordid) throws Exception
  {
      return store.getRecord(recordid);
  }

  // 判断是否有存档？根据记录数量是否为0来判断是否为空
  boolean isEmpty() throws Exception {
    if (store.getNumRecords() == 0)
      return true;
    return false;
  }

  public void close() throws Exception {
      // 关闭记录存储，同时释放相关资源
      // 关闭后需重新打开才能再次访问它
      store.closeRecordStore();
  }

  public void appendRecord(byte[] info) throws Exception {
      // The store assigns the new record ID itself, starting at 1 in a fresh store.
      store.addRecord(info, 0, info.length);
  }
}
