/**
 * Shows timed dialogue from a list of Objective entries. setEntries links each entry back to this
 * box. While no entry is active, draw calls checkTrigger, which prepares the portrait, wrapped
 * text and duration from the first entry whose evaluate returns true. Once activeEntry is set,
 * draw waits 2 seconds, shows the panel for displayTime, then resets the entry and clears
 * activeEntry.
 */
public final class MessageBox {
   private Objective[] entries;
   public Objective activeEntry;
   private String[] lines;
   private byte[] portrait;
   private long startTime;
   private int displayTime;
   private String speaker;

   public final void reset() {
      this.entries = null;
      this.activeEntry = null;
   }

   public final void setEntries(Objective[] entries) {
      this.entries = entries;
      if (entries != null) {
         for(int i = 0; i < entries.length; ++i) {
            entries[i].script = this;
         }
      }

   }

   public final Objective getEntry(int index) {
      return this.entries[index];
   }

   public final void checkTrigger(long time, RideController controller) {
      if (this.entries != null) {
         for(int i = 0; i < this.entries.length; ++i) {
            if (this.entries[i].evaluate(time, controller)) {
               // A missing portrait record falls back to the player's image data.
               this.portrait = CargoCatalog.packedRecords[this.entries[i].value];
               if (this.portrait == null) {
                  this.portrait = GameState2.getImageData();
               }

               Sizes.setPortrait(this.portrait);
               this.lines = TextRenderer.wrap(GameState2.formatMessage(Display2.texts.getString(this.entries[i].index), GameState2.getPlayerName()), Display2.screenWidth - Sizes.portraitWidth - 10);
               this.startTime = time;
               // Two seconds per line plus 1.5 seconds, e.g. 3 lines give 7500 ms. activeEntry is
               // not set here, so the text is not drawn until it is set.
               this.displayTime = this.lines.length * 2000 + 1500;
               return;
            }
         }
      }

   }

   public final void draw(long time, RideController controller) {
      if (this.activeEntry == null) {
         this.checkTrigger(time, controller);
      } else if (time > this.startTime + 2000L) {
         try {
            int portraitId = this.activeEntry.value;
            this.speaker = CargoCatalog.characterNames[portraitId];
            if (this.speaker == "Colonist") {
               this.speaker = Display2.texts.getString(238);
            } else if (this.speaker == "Rebel") {
               this.speaker = Display2.texts.getString(239);
            } else if (this.speaker == "Pirate") {
               this.speaker = Display2.texts.getString(240);
            }

            // Portrait id 0 titles the panel with the player's name. The height fits the portrait
            // or the lines plus two, whichever is taller.
            UiTheme.drawPanel(portraitId == 0 ? GameState2.getPlayerName() : this.speaker, 0, 0, Display2.screenWidth - 1, MathUtil.max(Sizes.portraitHeight + 16, (this.lines.length + 2) * TextRenderer.getLineHeight()), true);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (this.portrait == null && GameState2.getPortrait() != null) {
            Display2.graphics.drawImage(GameState2.getPortrait(), 3, 13, 0);
         } else {
            Sizes.drawImage(this.portrait, 3, 13, 0);
         }

         TextRenderer.drawText(this.lines, Sizes.portraitWidth + 8, 13, 0);
         // With a trigger at 10000 ms and 3 lines, the message shows from 12000 to 19500 ms.
         if (time > this.startTime + 2000L + this.displayTime) {
            this.startTime = 0L;
            this.activeEntry.reset();
            this.activeEntry = null;
         }
      }

   }
}
