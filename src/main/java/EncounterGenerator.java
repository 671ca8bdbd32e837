/**
 * Builds random market stock, equipment, ships and quests for a game state, and ranks craftable
 * entries against the hero's cargo. The methods read shared tables from CargoCatalog and mostly
 * draw from the single Display2.random generator, so the order of calls changes which values come
 * out. Most selection loops draw a random index and keep it only if a chance roll from that entry
 * passes, retrying until one does. createRandomItems gives up after 100 failed tries, while the
 * other loops end only if the catalog holds enough acceptable entries.
 */
public final class EncounterGenerator {
   private EncounterGenerator() {
   }

   public static final Unit[] getSortedItems() {
      Unit[] allItems;
      Unit[] available = new Unit[(allItems = CargoCatalog.getItems()).length];
      int availableCount = 0;

      for(int index = 0; index < allItems.length; ++index) {
         // Keeps entries that have ingredient ids and whose col does not exceed the player's rank,
         // each copied with count 0.
         if (allItems[index].ids != null && allItems[index].col <= GameState2.getRank()) {
            available[availableCount++] = allItems[index].copyWithCount(0);
         }
      }

      Unit[] items = new Unit[availableCount];
      System.arraycopy(available, 0, items, 0, availableCount);

      Unit[] marketItems;
      if ((marketItems = GameState2.getHero().items) != null) {
         for(int index = 0; index < items.length; ++index) {
            byte[] ids;
            if ((ids = items[index].ids) != null) {
               byte[] amounts = items[index].amounts;
               byte[] craftable = new byte[ids.length];
               int matched = 0;
               // Stays at Integer.MAX_VALUE only if no part matches a cargo entry. Example: ids
               // {3, 5}, amounts {2, 1}, and cargo holding 7 of kind 3 and 2 of kind 5 give 3 and
               // 2 per part, so count becomes 2 and timer 0.
               int minCraftable = 2147483647;

               // how often each ingredient can be supplied by the market
               for(int part = 0; part < ids.length; ++part) {
                  for(int marketIndex = 0; marketIndex < marketItems.length; ++marketIndex) {
                     if (marketItems[marketIndex].kind == ids[part]) {
                        if (marketItems[marketIndex].count > 0) {
                           craftable[part] = (byte)(marketItems[marketIndex].count / amounts[part]);
                           if (craftable[part] < minCraftable) {
                              minCraftable = craftable[part];
                           }
                        } else {
                           // A matching cargo entry with no stock forces the result to 0, even if
                           // other parts are plentiful.
                           minCraftable = 0;
                        }

                        ++matched;
                     }
                  }
               }

               // count is overwritten only when the match tally reaches the number of parts.
               // Several cargo entries of one kind each add to the tally, which can make timer
               // negative.
               if (matched >= ids.length) {
                  items[index].count = minCraftable;
               }

               items[index].timer = ids.length - matched;
            }
         }
      }

      boolean sorted;
      do {
         sorted = true;

         for(int index = 1; index < items.length; ++index) {
            // Bubble sort, descending by parts divided by missing parts. A timer of 0 makes the
            // float division infinite, so entries with nothing missing come first.
            if ((float)items[index - 1].ids.length / (float)items[index - 1].timer < (float)items[index].ids.length / (float)items[index].timer) {
               Unit swap = items[index - 1];
               items[index - 1] = items[index];
               items[index] = swap;
               sorted = false;
            }
         }
      } while(!sorted);

      return items;
   }

   public static final void addRandomItems(GameState state) {
      int index;
      int amount;
      // Indices 33 to 35 are topped up only when the state holds none of that kind: 0 to max(5,
      // stage / 2) - 1 units, and a draw of 0 adds nothing.
      for(index = 33; index < 36; ++index) {
         if (!Unit.hasAny(index, state.ships) && (amount = Display2.random.nextInt(MathUtil.max(5, GameState2.getStage() / 2))) > 0) {
            state.addShip(CargoCatalog.getItems()[index].copyWithCount(amount));
         }
      }

      Unit[] items;
      if ((items = state.ships) != null) {
         for(index = 0; index < items.length; ++index) {
            int count = items[index].count;
            // Removes 0 to 2 units, but only when that is strictly less than the amount held, so
            // stock never drops below 1 here.
            if ((amount = Display2.random.nextInt(3)) < count) {
               items[index].addCount(-amount);
            }
         }

      }
   }

   public static final Unit[] createRandomItems(GameState state) {
      // 0 to 4 slots; an empty array is a valid result.
      Unit[] result = new Unit[0 + Display2.random.nextInt(5)];
      Unit[] items = CargoCatalog.getItems();
      byte[] terrain = MapLoader.getTerrain();

      for(int slot = 0; slot < result.length; ++slot) {
         boolean found = false;
         int itemIndex = 0;
         int chance = 0;
         int attempts = 0;

         while(!found) {
            // Draws only indices 19 and up, skipping 36 to 38.
            while((itemIndex = 19 + Display2.random.nextInt(items.length - 19)) == 36 || itemIndex == 37 || itemIndex == 38) {
            }

            // Terrain holds four bytes per location, with x at offset 1 and y at offset 2; row
            // selects the item's source location.
            byte originX = terrain[items[itemIndex].row * 4 + 1];
            byte originY = terrain[items[itemIndex].row * 4 + 2];
            int requiredRank = items[itemIndex].col;
            boolean hasAmounts = items[itemIndex].amounts != null;
            // chance is set only for items with amounts. For other items it keeps the value from
            // an earlier try in this slot, and it starts at 0 for each slot.
            if (hasAmounts) {
               chance = Bank.distanceScore(state.posX, state.posY, originX, originY);
            }

            if (Display2.random.nextInt(100) < chance && requiredRank <= state.techLevel) {
               boolean duplicate = false;

               for(int other = 0; other < result.length; ++other) {
                  if (items[itemIndex].sameKind(result[other])) {
                     duplicate = true;
                     break;
                  }
               }

               // A second percentage roll against step must also pass.
               if (!duplicate && Display2.random.nextInt(100) <= items[itemIndex].step) {
                  found = true;
               }
            }

            // After more than 100 failed tries for any one slot, the whole result is dropped and
            // null is returned.
            if (++attempts > 100) {
               return null;
            }
         }

         // 5 to 19 units.
         int count = 5 + Display2.random.nextInt(15);
         result[slot] = items[itemIndex].copyWithCount(count);
      }

      return result;
   }

   public static final Equipment[] createRandomEquipment(GameState state) {
      Equipment[] catalog = CargoCatalog.getEquipmentTypes();
      boolean all;
      // A negative sizeFactor lists the first 42 catalog entries in order; otherwise 2 to 5 random
      // entries are drawn.
      Equipment[] result = new Equipment[(all = state.sizeFactor < 0) ? 42 : 2 + Display2.random.nextInt(4)];

      for(int slot = 0; slot < result.length; ++slot) {
         int index = 0;
         if (all) {
            index = slot;
         } else {
            boolean found = false;

            while(!found) {
               index = Display2.random.nextInt(catalog.length);
               boolean duplicate = false;

               for(int other = 0; other < result.length; ++other) {
                  if (catalog[index].sameSlot(result[other])) {
                     duplicate = true;
                     break;
                  }
               }

               // Accepts an entry whose slot is not yet offered and whose group is positive, with
               // a percentage chance of group plus stage; e.g. group 30 at stage 10 passes 40% of
               // rolls.
               if (!duplicate && catalog[index].group > 0 && Display2.random.nextInt(100) < catalog[index].group + GameState2.getStage()) {
                  found = true;
               }
            }
         }

         result[slot] = catalog[index].copy();
         result[slot].updateValue(state);
      }

      return result;
   }

   public static final HeroStats[] createRandomShips(GameState state) {
      HeroStats[] catalog = CargoCatalog.getEntries();
      boolean all;
      int count;
      // A sizeFactor over 100 copies every catalog entry. Otherwise 0 to 3 ships are drawn, and a
      // count of 0 returns null rather than an empty array.
      if ((count = (all = state.sizeFactor > 100) ? catalog.length : Display2.random.nextInt(4)) == 0) {
         return null;
      } else {
         HeroStats[] result = new HeroStats[count];

         for(int slot = 0; slot < result.length; ++slot) {
            int index = 0;
            if (all) {
               index = slot;
            } else {
               boolean found = false;

               while(!found) {
                  // Index i of tableIndices is allowed once (i - 2) * 5 <= stage, so stage 0
                  // allows 0 to 2 and stage 10 allows up to 4. The same ship may be drawn twice.
                  if (((index = Display2.random.nextInt(CargoCatalog.tableIndices.length)) - 2) * 5 <= GameState2.getStage()) {
                     found = true;
                  }
               }
            }

            result[slot] = catalog[CargoCatalog.tableIndices[index]].copy();
            result[slot].changed = !state.isHome();
            result[slot].applyLimitBonus();
         }

         return result;
      }
   }

   public static final Unit randomItem() {
      Unit[] items = CargoCatalog.getItems();
      boolean found = false;
      int index = 0;

      while(!found) {
         // Indices 36 to 38 are never returned; the rest pass at step percent.
         while((index = Display2.random.nextInt(items.length)) == 36 || index == 37 || index == 38) {
         }

         if (Display2.random.nextInt(100) < items[index].step) {
            found = true;
         }
      }

      int count;
      // Index 40 always comes as a single unit; others come as 1 to 7.
      if (index == 40) {
         count = 1;
      } else {
         count = 1 + Display2.random.nextInt(7);
      }

      return items[index].copyWith(count, items[index].maxLevel);
   }

   private static int randomDistance(byte[] terrain, GameState state) {
      int location = 0;
      boolean found = false;

      while(!found) {
         // Gives 20 to 199, with every draw below 20 clamped to 20.
         location = MathUtil.max(20, Display2.random.nextInt(200));
         // A location is rejected with 70% chance when its depth byte lies outside the hero's
         // depth range. It is rejected on every try when its x or y differs from the state's
         // position by more than 20 plus the stage.
         if (!(Display2.random.nextInt(100) < 70 && (terrain[location * 4 + 3] > Bank.depthPercent(GameState2.getHero().maxDepth) || terrain[location * 4 + 3] < Bank.depthPercent(GameState2.getHero().minDepth))) && !(Display2.random.nextInt(100) < 100 && (MathUtil.abs(terrain[location * 4 + 1] - state.posX) > 20 + GameState2.getStage() || MathUtil.abs(terrain[location * 4 + 2] - state.posY) > 20 + GameState2.getStage()))) {
            found = true;
         }
      }

      return location;
   }

   public static final ShipInfo[] generateQuests(GameState state) {
      byte[] terrain = MapLoader.getTerrain();
      // 1 to 8 quests.
      ShipInfo[] quests = new ShipInfo[1 + Display2.random.nextInt(8)];

      for(int slot = 0; slot < quests.length; ++slot) {
         int destination = 0;

         // Loops until the destination is above 20. Choosing the state's own id repeats when that
         // id is 20 or less, and a random location of exactly 20 also repeats.
         while(destination <= 20) {
            if (Display2.random.nextInt(100) < 40) {
               destination = state.id;
            } else {
               destination = randomDistance(terrain, state);
            }
         }

         int level = 0;
         boolean accepted = false;
         int type = 0;

         while(!accepted) {
            type = Display2.random.nextInt(15);
            accepted = true;
            // Types 13 and 14 need a state id above 20 and then always target that state.
            if (type == 13 || type == 14) {
               if (state.id > 20) {
                  destination = state.id;
                  accepted = true;
               } else {
                  accepted = false;
               }
            }

            // At home, types 6, 12, 13 and 14 are rejected. Elsewhere, types 4, 5, 7, 11 and 12
            // are rejected, plus 6 in hard mode.
            if (state.isHome()) {
               if (type == 13 || type == 14 || type == 6 || type == 12 || type == 13) {
                  accepted = false;
               }
            } else {
               if (Display2.hardMode && type == 6 || type == 12 || type == 5 || type == 4) {
                  accepted = false;
               }

               if (type == 7 || type == 11) {
                  accepted = false;
               }
            }
         }

         boolean remote = !state.isHome();
         boolean variant = Display2.random.nextInt(100) < 60;
         String name = CargoCatalog.getName(0, variant);
         byte[] data = Sizes.getData(variant, remote);
         int amount = 0;
         int itemIndex = 0;
         if (type == 13 || type == 14) {
            Unit[] items = CargoCatalog.getItems();
            boolean found = false;
            int candidate = 0;

            while(!found) {
               do {
                  if (type == 13) {
                     // Type 13 draws from index fishIds.length + 1 upward and type 14 from the
                     // fish ids. Both skip 33 to 35 and 37 to 40 and pass at step percent.
                     candidate = CargoCatalog.fishIds.length + 1 + Display2.random.nextInt(items.length - CargoCatalog.fishIds.length - 1);
                  } else {
                     candidate = Display2.random.nextInt(CargoCatalog.fishIds.length);
                  }
               } while(candidate == 33 || candidate == 34 || candidate == 35 || candidate == 37 || candidate == 38 || candidate == 39 || candidate == 40);

               if (Display2.random.nextInt(100) < items[candidate].step) {
                  found = true;
               }
            }

            itemIndex = candidate;
            if (type == 14) {
               amount = 3 + Display2.random.nextInt(22);
            } else {
               amount = 1 + Display2.random.nextInt(9);
            }

            if (type == 14) {
               // Type 14 scales its amount of 3 to 24 into a level, e.g. 20 gives 8; type 13 uses
               // the item's col plus 2.
               level = (int)((float)amount / 25.0F * 10.0F);
            } else {
               level = items[candidate].col + 2;
            }
         } else if (GameState2.getStage() < 10) {
            level = 1 + Display2.random.nextInt(2);
         } else {
            level = 1 + Display2.random.nextInt(9);
         }

         // Types 8 and 10 must lead away from the current state. Types 12 and 11 need a
         // destination that is unmarked or marked, respectively. After 100 failed tries they fall
         // back to type 3 and keep the level chosen above.
         if (type != 10 && type != 8) {
            if (type == 12 || type == 11) {
               int tries = 100;

               while((type == 12 && GameState2.getMarkedCells()[destination] || type == 11 && !GameState2.getMarkedCells()[destination]) && tries > 0) {
                  destination = randomDistance(terrain, state);
                  --tries;
               }

               if (type == 12 && GameState2.getMarkedCells()[destination] || type == 11 && !GameState2.getMarkedCells()[destination]) {
                  type = 3;
               }
            }
         } else {
            while(destination == state.id) {
               destination = randomDistance(terrain, state);
            }
         }

         int targetIndex = -1;
         // Level times rank / 2, with the factor clamped to 1..20; e.g. level 3 at rank 10 gives
         // 15.
         int rewardLevel = level * MathUtil.min(20, MathUtil.max(1, GameState2.getRank() / 2));
         if (type == 8) {
            // -1 to 4, where -1 skips the target bonus below.
            targetIndex = Display2.random.nextInt(6) - 1;
         }

         float price = 0.0F;
         float distanceFactor = 1.0F + Bank.travelTime(state, Bank.getState(destination)) / 1500.0F;
         // The base price grows with rewardLevel and travel time. rewardLevel 15 gives 3500 + 712
         // = 4212, and a travel time of 750 multiplies that by 1.5 to 6318.
         price = (float)(3500 + (int)((float)rewardLevel / 200.0F * 9500.0F));
         price *= distanceFactor;
         if (type == 9) {
            price *= 0.7F;
         } else if (type == 6 || type == 4 || type == 11) {
            price *= 1.3F;
         } else if (type != 12 && type != 7) {
            if (type == 13) {
               price = price / 2.0F + (float)(amount * CargoCatalog.getItems()[itemIndex].maxLevel * 3);
            } else if (type == 8 && targetIndex >= 0) {
               // Adds (6 - targetIndex) / 20 of the price, e.g. 30% for target 0 and 10% for
               // target 4.
               price += (float)((int)((float)(6 - targetIndex) * price / 20.0F));
            }
         } else {
            price *= 1.2F;
         }

         // snap to a multiple of 50
         int priceRemainder = (int)price % 50;
         // The remainder of the integer part is added only when it is 25 and is otherwise
         // subtracted: 6318 has remainder 18 and becomes 6300, while 6325 becomes 6350. Any
         // fraction stays until the int cast.
         float roundedPrice = (price + (float)priceRemainder) % 50.0F == 0.0F ? price + (float)priceRemainder : price - (float)priceRemainder;
         quests[slot] = new ShipInfo(type, name, data, remote ? 1 : 0, (int)roundedPrice, destination, rewardLevel, targetIndex);
         // The reward is 10% of the price plus a random extra below another 10%, halved for types
         // 13 and 14, then rounded to 50 the same way.
         int reward = (int)(roundedPrice / 10.0F + (float)Display2.random.nextInt((int)roundedPrice / 10));
         if (type == 13 || type == 14) {
            reward = (int)((float)reward * 0.5F);
         }

         int rewardRemainder = reward % 50;
         reward = (reward + rewardRemainder) % 50 == 0 ? reward + rewardRemainder : reward - rewardRemainder;
         quests[slot].tier = reward;
         // itemIndex and amount stay 0 for types other than 13 and 14.
         quests[slot].setOffset(itemIndex, amount);
         int subject = 0;
         float levelFactor = (float)level / 10.0F;
         if (type == 7) {
            int target = Display2.random.nextInt(13);
            quests[slot].setProgress(target, 3 + (int)(7.0F * levelFactor), 0);
         } else if (type == 6) {
            for(; subject == 0 || subject == 2 || subject == 9 || subject == 11 || subject == 12; subject = Display2.random.nextInt(13)) {
            }

            int goal = 15 + Display2.random.nextInt(10);
            // The required count falls below the goal by up to 35% as the level drops, e.g. level
            // 2 with goal 20 gives 20 - int(0.8 * 7) = 15.
            int required = goal - (int)((1.0F - levelFactor) * ((float)goal * 0.35F));
            quests[slot].setProgress(subject, goal, required);
         } else if (type == 11) {
            int goal = 5 + Display2.random.nextInt(10);
            // Here the whole goal scales: level 5 with goal 10 requires 10 - 5 = 5.
            int required = goal - (int)((1.0F - levelFactor) * (float)goal);
            quests[slot].setProgress(0, goal, required);
         } else if (type == 12) {
            int goal = 3 + Display2.random.nextInt(3);
            quests[slot].setProgress(0, goal, goal);
         }
      }

      return quests;
   }
}
