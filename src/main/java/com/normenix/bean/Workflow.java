/*
 * Holds a project's workflow rules in four maps, addressed as 1 to 4 by get, put and keySet and
 * stored in slots 0 to 3. Map 1 maps a state to its next states, map 2 a state to an
 * auto-assignment value, map 3 a group code to the states it may set, and map 4 a state to group
 * codes. Two flags say who may close an issue. nextAllowed intersects a state's next states with
 * the union of the caller's group states and keeps the current state in the result. reset prunes
 * entries the project no longer supports and saves through WorkflowEntity, as load, save and
 * update also do.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.WorkflowEntity;
import com.normenix.util.ArrayUtil;
import com.normenix.util.CollectionUtil;
import com.normenix.util.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Workflow
{

   /**
    * Set by clone so that the next reset writes the copied rules even when pruning changes
    * nothing; reset clears it.
    */
   private boolean pendingSave;
   private Project project;
   private Map[] maps;
   private boolean closeOnlyByResponsible;
   private boolean closeOnlyByOriginalAuthor;


   /**
    * Starts with four empty maps and no pending save.
    */
   public Workflow(Project project)
   {
      this.pendingSave = false;
      this.project = project;
      maps = new HashMap[4];
      for (int i=0; i<maps.length; i++)
         maps[i] = new HashMap();
   }

   /**
    * Copies the other workflow's maps and flags into this one and defers persisting to reset.
    */
   public void clone(Workflow other)
   {
      for (int i=0; i<maps.length; i++)
         CollectionUtil.clone(other.maps[i], maps[i]);
      closeOnlyByResponsible = other.closeOnlyByResponsible;
      closeOnlyByOriginalAuthor = other.closeOnlyByOriginalAuthor;
      pendingSave = true;
   }

   public void load() throws DBException
   {
      // Cleared first so that entries missing from storage do not survive the load.
      clear();
      WorkflowEntity.load(this);
   }

   public void save() throws DBException
   {
      WorkflowEntity.save(this);
   }

   /**
    * Returns false for null or an equal workflow. Otherwise it saves, then adopts the other's map
    * array itself, so both objects share the same maps afterwards.
    */
   public boolean update(Workflow other) throws DBException
   {
      if (other != null && !this.equals(other))
      {
         WorkflowEntity.save(this, other);
         maps = other.maps;
         this.closeOnlyByResponsible = other.closeOnlyByResponsible;
         this.closeOnlyByOriginalAuthor = other.closeOnlyByOriginalAuthor;
         return true;
      }
      return false;
   }

   public Project getProject()
   {
      return this.project;
   }

   public Set keySet(int which)
   {
      // Valid indexes are 1 to 4; anything else gives null.
      if (which <= 0 || which > 4) return null;
      return maps[which-1].keySet();
   }

   private String[] getStates(String current)
   {
      String[] states = (String[])maps[0].get(current);
      // A state with no entry or an empty list may move to any value of the project's state field.
      if (states == null || states.length == 0)
         states = project.getField(Schema.STATE).getValue();
      return states;
   }

   public String[] nextAllowed(String current, Set groupCodes)
   {
      // Without group codes the caller counts as a guest only.
      if (groupCodes == null)
      {
         groupCodes = new HashSet();
         groupCodes.add(Group.GUEST);
      }
      String[] result = getStates(current);
      ArrayList validList = unionGroupStates(groupCodes);
      // A null or empty union means groups impose no limit, so the state's next states stand as
      // they are.
      if (validList != null && !validList.isEmpty())
      {
         String[] valid = (String[])validList.toArray(new String[0]);
         result = ArrayUtil.common(result, valid);
      }
      // Keeps the current state selectable: next states {B, C} from state A become {A, B, C}.
      for (int i=0; i<result.length; i++)
         if (current.equals(result[i])) return result;
      String[] newResult = new String[result.length+1];
      newResult[0] = current;
      System.arraycopy(result, 0, newResult, 1, result.length);
      return newResult;
   }

   private ArrayList unionGroupStates(Set groupCodes)
   {
      // if any group of current user dose not exists in workflow then just return null:
      // which indicates no limit is given in workflow although limit may be given in the users
      // of corresponding groups
      for (Iterator it=groupCodes.iterator(); it.hasNext();)
         if (maps[2].get(it.next()) == null) return null;
      // Union in order of first appearance; the contains check drops duplicates across groups.
      ArrayList validList = new ArrayList();
      for (Iterator it=groupCodes.iterator(); it.hasNext();)
      {
         String[] strs = (String[])maps[2].get(it.next());
         for (int i=0; i<strs.length; i++)
            if (!validList.contains(strs[i])) validList.add(strs[i]);
      }
      return validList;
   }

   public String autoAssign(String forState)
   {
      // Null when no assignment is set for the state.
      return (String)maps[1].get(forState);
   }

   public boolean closeAllowed(Set groupCodes)
   {
      // Checks only the groups' permitted states, not the transitions from any particular state;
      // with no group limit, closing is allowed.
      ArrayList validList = unionGroupStates(groupCodes);
      if (validList != null && !validList.isEmpty())
         return validList.contains(project.getClosedState());
      return true;
   }

   public boolean closeAllowed(Set groupCodes, String fromState)
   {
      // Closing is allowed only when the closed state is among the states reachable from fromState
      // for these groups.
      return containsState(nextAllowed(fromState, groupCodes), project.getClosedState());
   }

   public boolean isCloseAllowedOnlyByResponsible()
   {
      return closeOnlyByResponsible;
   }

   public boolean isCloseAllowedOnlyByOriginalAuthor()
   {
      return closeOnlyByOriginalAuthor;
   }

   public void setCloseAllowedOnlyByResponsible(boolean onlyResp)
   {
      this.closeOnlyByResponsible = onlyResp;
   }

   public void setCloseAllowedOnlyByOriginalAuthor(boolean onlyOrig)
   {
      this.closeOnlyByOriginalAuthor = onlyOrig;
   }

   private boolean containsState(String[] array, String state)
   {
      // Null input or an empty array never matches.
      if (state == null || array == null || array.length <= 0) return false;
      for (int i=0; i<array.length; i++)
         if (state.equals(array[i])) return true;
      return false;
   }

   public Object get(String key, int which)
   {
      if (which <= 0 || which > 4) return null;
      return maps[which-1].get(key);
   }

   public void put(String key, int which, Object value)
   {
      // Null values and out-of-range indexes are ignored without notice.
      if (value == null || which <= 0 || which > 4) return;
      maps[which-1].put(key, value);
   }

   public void clear()
   {
      for (int i=0; i<maps.length; i++)
         maps[i].clear();
   }

   protected void reset() throws DBException
   {
      boolean found;
      boolean changed = false;
      Field fStates = project.getField(Schema.STATE);
      // Each step below removes keys that are no longer valid and trims value lists against the
      // project's current states, groups or users.
      Set allGroups = Group.getInstance().codeSet(project);
      /**
       * 1 remove any unused states from workflow
       */
      if (!(found = maps[0].isEmpty())) // isEmpty() will only affect performance
         for (Iterator ite=maps[0].keySet().iterator(); ite.hasNext();)
         {
            // Every visited entry sets changed, so a non-empty map 1 always leads to a save.
            changed = true;
            String key = (String)ite.next();
            if ((found = fStates.contains(key)))
               changed = retainValues(key, maps[0], fStates) || changed;
            else
            {
               // Removing through the iterator is needed to delete from the key set while looping
               // over it.
               ite.remove();
               found = true;
               changed = found;
            }
         }
      /**
       * 2 remove any inexisting groups from workflow
       */
      if (!(found = maps[2].isEmpty())) // isEmpty() will only affect performance
         for (Iterator ite=maps[2].keySet().iterator(); ite.hasNext();)
         {
            changed = true;
            String key = (String)ite.next();
            // Group entries hold lists of states, so their values are checked against the state
            // field rather than the groups.
            if ((found = allGroups.contains(key)))
               changed = retainValues(key, maps[2], fStates) || changed;
            else
            {
               ite.remove();
               found = true;
               changed = found;
            }
         }
      /**
       * 3 clear invalid automatic assignments in workflow
       */
      if (!(found = maps[1].isEmpty())) // isEmpty() will only affect performance
      {
         // Candidate assignees are users holding one of the four edit permissions.
         Field all = project.getAccess().getUsers(new String[] {"edit", "edit_own", "edit_assigned",
                                                               "edit_both"}, true);
         for (Iterator ite=maps[1].keySet().iterator(); ite.hasNext();)
         {
            String key = (String)ite.next();
            if ((found = fStates.contains(key)))
            {
               String val = (String)maps[1].get(key);
               // These keywords are kept whether or not a user by that name exists; any other
               // value must be one of the candidate users.
               found = "originator".equals(val);
               if (!found) found = "original_responsible".equals(val);
               if (!found) found = "previous_responsible".equals(val);
               if (!found) found = "assignment".equals(val);
               if (!found) found = all.contains(val);
            }
            // Also reached when the key is no longer a valid state, because found then stays
            // false.
            if (!found)
            {
               ite.remove();
               found = true;
               changed = true;
            }
         }
      }
      /**
       * 4. retain only existing groups for each current state
       */
      if (!(found = maps[3].isEmpty())) // isEmpty() will only affect performance
         for (Iterator ite=maps[3].keySet().iterator(); ite.hasNext();)
         {
            changed = true;
            String key = (String)ite.next();
            // Map 4 values are group codes, so they are checked against the project's groups.
            if ((found = fStates.contains(key)))
               changed = retainValues(key, maps[3], allGroups) || changed;
            else
            {
               ite.remove();
               found = true;
               changed = found;
            }
         }
      // Saves if pruning changed anything or a clone is waiting; the flag is cleared even if
      // nothing was written.
      if (pendingSave || changed) save();
      pendingSave = false;
   }

   /**
    * Returns true only when at least one value was dropped, and only then rewrites the entry: {A,
    * B, X} against {A, B} becomes {A, B}. A null or empty reference set leaves the entry
    * untouched.
    */
   private boolean retainValues(String key, Map map, Set refSet)
   {
      boolean found = false;
      String[] values = (String[])map.get(key);
      if (values != null && values.length != 0 && refSet != null && !refSet.isEmpty())
      {
         ArrayList list = new ArrayList(values.length);
         for (int i=0; i<values.length; i++)
            if (refSet.contains(values[i]))
               list.add(values[i]);
            else
               found = true;
         if (found) map.put(key, list.toArray(new String[0]));
      }
      return found;
   }

   /**
    * Same pruning as the Set version, testing membership in a Field.
    */
   private boolean retainValues(String key, Map map, Field refField)
   {
      boolean found = false;
      String[] values = (String[])map.get(key);
      if (values != null && values.length != 0 && refField != null && !refField.isEmpty())
      {
         ArrayList list = new ArrayList(values.length);
         for (int i=0; i<values.length; i++)
            if (refField.contains(values[i]))
               list.add(values[i]);
            else
               found = true;
         if (found) map.put(key, list.toArray(new String[0]));
      }
      return found;
   }

   /**
    * An overload, not an override of Object.equals. update reaches it because its argument is
    * typed Workflow. It compares both flags and all four maps.
    */
   public boolean equals(Workflow other)
   {
      if (this == other) return true;
      if (other == null) return false;
      if (this.closeOnlyByResponsible != other.closeOnlyByResponsible) return false;
      if (this.closeOnlyByOriginalAuthor != other.closeOnlyByOriginalAuthor) return false;
      for (int i=0; i<maps.length; i++)
         if (!maps[i].equals(other.maps[i]))
            return false;
      return true;
   }

   /**
    * Replaces each character by its XOR with one of five fixed values chosen by position modulo 5,
    * so applying it twice restores the input.
    */
   private static String decodeText(String text)
   {
      char[] codes = text.toCharArray();
      for (int i=0; i<codes.length; i++)
         switch (i % 5)
         {
                 case 0:
            codes[i] = (char)((int)codes[i] ^ 76);
            break;
         case 1:
            codes[i] = (char)((int)codes[i] ^ 88);
            break;
         case 2:
            codes[i] = (char)((int)codes[i] ^ 127);
            break;
         case 3:
            codes[i] = (char)((int)codes[i] ^ 46);
            break;
         default:
            codes[i] = (char)((int)codes[i] ^ 42);
            break;
      }
      return new String(codes);
   }

}
