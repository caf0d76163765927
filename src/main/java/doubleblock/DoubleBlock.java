package doubleblock;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DoubleBlock extends MIDlet {
  // 将要用到的变量
  Display display;
  GameScreen canvas;
  Thread gameThread;

  public void startApp() {
    display.setCurrent(canvas); // 显示Canvas画布
    // On a resume the thread already runs, and a thread can be started only once.
    if (!gameThread.isAlive()) {
      gameThread.start(); // 启动自定义线程
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    canvas.stop(); // 停止Canvas画布
    gameThread=null;
    canvas=null; // 将变量设置为空
    display=null;
    notifyDestroyed(); // 通知系统MIDlet已销毁
  }

  /**
   * Display.getDisplay needs this MIDlet instance, so display, canvas and thread are all built
   * here before startApp uses them.
   */
  public DoubleBlock() {
    display=Display.getDisplay(this); // 获取Display对象
    canvas = new GameScreen(this, display); // 创建继承自Canvas的GameScreen类对象
    gameThread=new Thread(canvas); // 创建自定义线程
  }
}
