package unnamed;

import java.util.Vector;

/**
 * Applications screen.
 *
 */
public final class ApplicationList extends Screen
{
   /**
    * Name of the application opened at start-up (launchAtStartup).
    */
   private String launchAtStartup;

   /**
    * Index of the selected application.
    */
   private int applicationIndex;

   /**
    * Index of the selected group.
    */
   private int groupIndex;

   /**
    * Application list.
    */
   private Vector applications;

   /**
    * Creates a new instance.
    */
   public ApplicationList()
   {
      super("Applications");
      // Both indexes start at -1, meaning nothing is selected yet.
      this.applicationIndex = -1;
      this.groupIndex = -1;
      this.applications = new Vector();
   }

   /**
    * Application list.
    *
    * @return application list
    */
   public final Vector getApplications()
   {
      // The live Vector is returned, so changes to it shift what applicationIndex points to.
      return this.applications;
   }

   /**
    * Name of the application opened at start-up (launchAtStartup).
    *
    * @return name
    */
   public final String getLaunchAtStartup()
   {
      return this.launchAtStartup;
   }

   /**
    * Sets the name of the application opened at start-up.
    *
    * @param name name
    */
   public final void setLaunchAtStartup(final String name)
   {
      this.launchAtStartup = name;
   }

   /**
    * Index of the current application.
    *
    * @return application index
    */
   public final int getApplicationIndex()
   {
      return this.applicationIndex;
   }

   /**
    * Sets the index of the current application.
    *
    * @param n application index
    */
   public final void setApplicationIndex(final int n)
   {
      this.applicationIndex = n;
   }

   /**
    * Index of the group.
    *
    * @return group index
    */
   public final int getGroupIndex()
   {
      return this.groupIndex;
   }

   /**
    * Sets the index of the group.
    *
    * @param n group index
    */
   public final void setGroupIndex(final int n)
   {
      this.groupIndex = n;
   }
}
