/*
 * Runs a polling loop as a timer task. The first pass refreshes the display with 2 and sleeps 500
 * ms, and a non-repeating task returns after it. Later passes refresh with 64 and pace themselves
 * by the browser's idleTicks and resetPending, until cancel clears active or the browser's running
 * flag drops.
 */
package unnamed;

import java.util.TimerTask;

public final class PollTask extends TimerTask
{
  private boolean keepAlive;
  private boolean loop;
  private boolean active;
  private Display2 display;
  private Browser browser;

  public final boolean cancel()
  {
    // Stops run at its next check of active and zeroes the browser's idleTicks; it does not wait
    // for the loop to end.
    this.active = false;
    this.browser.idleTicks = 0;

    return true;
  }

  public PollTask(Browser browser, Display2 display2, boolean repeat)
  {
    this.browser = browser;
    this.display = display2;
    this.loop = repeat;
  }

  public final void run()
  {
    this.active = true;
    this.browser.running = true;
    this.browser.initialize();

    while (true)
    {
      if (this.keepAlive)
      {
        this.display.refresh(64);

        // With idleTicks at 0 the loop polls every 2 s. Otherwise it polls every 100 ms, or makes
        // a single 1.5 s pause that clears resetPending and idleTicks.
        if (this.browser.idleTicks != 0)
        {
          if (this.browser.resetPending)
          {
            try
            {
              Thread.sleep(1500L);
            }
            catch (Exception ignored) {
            }
            this.browser.resetPending = false;
            this.browser.idleTicks = 0;
          }
          else
          {
            try
            {
              Thread.sleep(100L);
            }
            catch (Exception ignored) {
            }
          }
        }
        else
        {
          try
          {
            Thread.sleep(2000L);
          }
          catch (Exception ignored) {
          }
        }
      }
      else
      {
        this.display.refresh(2);

        try
        {
          Thread.sleep(500L);
        }
        catch (Exception ignored) {
        }
      }

      if (!this.active)
        break;
      if (!this.loop)
        return;

      this.keepAlive = true;

      if ((!this.browser.running) || (!this.active))
        break;
    }
  }
}
