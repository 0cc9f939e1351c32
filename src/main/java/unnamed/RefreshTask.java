/*
 * Timer task that calls tick on its ClientState each time it runs.
 */
package unnamed;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask
{
   private ClientState owner;
   
   public RefreshTask(ClientState d)
   {
      owner = d;
   }

   public final void run()
   {
      owner.tick();
   }
}
