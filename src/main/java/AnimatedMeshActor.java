/*
 * Loads an M3G model file into two lists of scene nodes and plays their keyframe animation as an
 * actor. Loading splits unanimated groups into separate meshes. Each added node goes into a normal
 * list or a blended overlay list, chosen by a marker material colour, and the longest keyframe
 * duration found becomes the last frame. update turns elapsed system time into a current frame,
 * looping or stopping at the end of the range. animate2 and onEnter then animate each node to that
 * frame and render the normal and overlay lists through Renderer3D.graphics3D. accept swaps
 * textures and render states into every submesh and may give marked parts their own texture copy,
 * which setFrameRange later scrolls.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Extends Node2, whose transform, frameDuration, kind, flags, renderOrder and visible fields this
 * class reads and sets.
 */
public final class AnimatedMeshActor extends Node2 {
   /**
    * Longest keyframe duration found at load; 0 means the model has no animation, which turns off
    * playback and frame sampling in the render methods.
    */
   private int maxFrame;
   private int startFrame;
   /**
    * startFrame..endFrame is the played range, inclusive; setFrameRange keeps both bounds within
    * 0..maxFrame.
    */
   private int endFrame;
   private int currentFrame;
   /**
    * System time at which the current range started playing; -1 means the clock restarts on the
    * next update.
    */
   private long lastTime;
   private boolean playing;
   /**
    * 2 loops the range, 3 samples it backwards in the render methods, and any other value plays
    * once and stops at endFrame.
    */
   private byte playMode;
   /**
    * Shared by all actors: each render call copies the actor's transform through matrixBuffer into
    * this Transform, so its contents only hold for the call in progress.
    */
   private static Transform scratchTransform = new Transform();
   private static float[] matrixBuffer = new float[16];
   /**
    * Nodes drawn by animate2 with default compositing; overlayNodes holds the green-marked ones
    * drawn by onEnter with blending. Each stays null when nothing of its kind was added or loading
    * failed.
    */
   private Node[] renderNodes;
   private Node[] overlayNodes;
   /**
    * Created by the first constructor call and shared by every actor; accept assigns them to
    * appearances.
    */
   private static PolygonMode normalPolygonMode;
   private static PolygonMode outlinePolygonMode;
   private static CompositingMode blendCompositing;
   /**
    * Set once accept meets a red-marked part; setFrameRange then scrolls duplicatedTexture and
    * setPlayMode ignores most mode changes.
    */
   private boolean hasTintedParts = false;
   /**
    * Holds only the copy made for the last red-marked submesh that accept processed.
    */
   private Texture2D duplicatedTexture = null;

   /**
    * Loads fileName plus the .m3g extension; if loading throws, the actor keeps null node lists
    * and draws nothing.
    */
   public AnimatedMeshActor(int actorId, String fileName, int flags) {
      this.kind = actorId;
      this.initStaticStates();
      this.loadModel(fileName);
      this.flags = flags;
   }

   /**
    * Copies the playback state but shares the source's node arrays, so both actors animate and
    * draw the same scene nodes; each render call animates them to its own frame just before
    * drawing. hasTintedParts and duplicatedTexture start cleared in the copy.
    */
   public AnimatedMeshActor(AnimatedMeshActor source) {
      this.initStaticStates();
      this.flags = source.flags;
      this.renderNodes = source.renderNodes;
      this.overlayNodes = source.overlayNodes;
      this.renderOrder = source.renderOrder;
      this.visible = source.visible;
      this.maxFrame = source.maxFrame;
      this.startFrame = source.startFrame;
      this.endFrame = source.endFrame;
      this.currentFrame = source.currentFrame;
      this.lastTime = source.lastTime;
      this.playing = source.playing;
      this.playMode = source.playMode;
      this.kind = source.kind;
   }

   /**
    * Each static state is built only while still null, so later actors reuse the first ones. The
    * normal and outline modes use different culling and shading constants; the blend mode tests
    * depth but never writes it, so overlays do not hide geometry drawn after them.
    */
   private void initStaticStates() {
      if (normalPolygonMode == null) {
         normalPolygonMode = new PolygonMode();
         normalPolygonMode.setCulling(160);
         normalPolygonMode.setShading(165);
      }

      if (outlinePolygonMode == null) {
         outlinePolygonMode = new PolygonMode();
         outlinePolygonMode.setCulling(162);
         outlinePolygonMode.setShading(164);
      }

      if (blendCompositing == null) {
         blendCompositing = new CompositingMode();
         blendCompositing.setBlending(64);
         blendCompositing.setDepthTestEnable(true);
         blendCompositing.setDepthWriteEnable(false);
      }

   }

   private void loadModel(String fileName) {
      try {
         // ResourceLoader supplies the raw bytes, and Loader.load parses them from offset 0 into
         // the file's root objects.
         byte[] modelData = ResourceLoader.loadBytes(fileName + ".m3g");
         Object3D[] scene = Loader.load(modelData, 0);

         for(int i = 0; i < scene.length; ++i) {
            // Only World and Group roots are used; other root objects are ignored.
            if (scene[i] instanceof World) {
               for(int j = 0; j < ((World)scene[i]).getChildCount(); ++j) {
                  Node child = ((World)scene[i]).getChild(j);
                  int rootDuration = 0;
                  // Also computed for plain meshes, where it counts only the mesh's own tracks.
                  int groupDuration = this.maxAnimationDuration(child, 0);
                  Node mesh;
                  Transform transform;
                  if (child instanceof Group) {
                     // Groups without animation are split into their meshes
                     if (groupDuration == 0) {
                        // Removing a child shifts later ones down, so the index steps back to
                        // the mesh that follows each removed one.
                        for(int k = 0; k < ((Group)child).getChildCount(); ++k) {
                           mesh = ((Group)child).getChild(k);
                           if (mesh instanceof Mesh) {
                              // The local transform is read before detaching and set again
                              // afterwards, so the mesh keeps its own placement once added as a
                              // separate node.
                              transform = new Transform();
                              ((Transformable)mesh).getTransform(transform);
                              ((Group)child).removeChild(mesh);
                              ((Transformable)mesh).setTransform(transform);
                              this.addNode(mesh);
                              --k;
                           }
                        }
                     } else {
                        this.addNode(child);
                        // maxFrame keeps the largest duration over all added animated nodes;
                        // tracks of 40 and 60 give 60.
                        this.maxFrame = this.maxFrame < groupDuration ? groupDuration : this.maxFrame;
                     }
                  } else if (child instanceof Mesh) {
                     // A mesh is added whole whether or not it is animated; a duration of 0 leaves
                     // maxFrame unchanged.
                     this.addNode(child);
                     this.maxFrame = this.maxFrame < groupDuration ? groupDuration : this.maxFrame;
                  }
               }
            } else if (scene[i] instanceof Group) {
               int duration = this.maxAnimationDuration((Group)scene[i], 0);
               int child;
               Node mesh;
               Transform transform;
               if (duration == 0) {
                  for(child = 0; child < ((Group)scene[i]).getChildCount(); ++child) {
                     mesh = ((Group)scene[i]).getChild(child);
                     if (mesh instanceof Mesh) {
                        transform = new Transform();
                        ((Transformable)mesh).getTransform(transform);
                        ((Group)scene[i]).removeChild(mesh);
                        ((Transformable)mesh).setTransform(transform);
                        this.addNode(mesh);
                        --child;
                     }
                  }
               } else {
                  this.addNode((Group)scene[i]);
                  this.maxFrame = this.maxFrame < duration ? duration : this.maxFrame;
               }
            }
         }

         // Animated models start looping from frame 0 over the full range; lastTime -1 lets the
         // first update set the start time.
         if (this.maxFrame != 0) {
            this.startFrame = 0;
            this.endFrame = this.maxFrame;
            this.currentFrame = 0;
            this.lastTime = -1L;
            this.playing = true;
            this.playMode = 2;
         }
      } catch (Exception e) {
         // Any failure discards all nodes, including those already added, so both render methods
         // skip the actor.
         this.renderNodes = null;
         this.overlayNodes = null;
      }

   }

   /**
    * Grows the chosen array by one per call and keeps insertion order, which is the draw order in
    * the render methods.
    */
   private void addNode(Node node) {
      Node[] newArray;
      if (this.hasGreenMaterial(node)) {
         if (this.overlayNodes == null) {
            this.overlayNodes = new Node[1];
            this.overlayNodes[0] = node;
         } else {
            newArray = new Node[this.overlayNodes.length + 1];
            System.arraycopy(this.overlayNodes, 0, newArray, 0, this.overlayNodes.length);
            newArray[this.overlayNodes.length] = node;
            this.overlayNodes = newArray;
         }
      } else if (this.renderNodes == null) {
         this.renderNodes = new Node[1];
         this.renderNodes[0] = node;
      } else {
         newArray = new Node[this.renderNodes.length + 1];
         System.arraycopy(this.renderNodes, 0, newArray, 0, this.renderNodes.length);
         newArray[this.renderNodes.length] = node;
         this.renderNodes = newArray;
      }

   }

   // A material colour of 0x00FF00 marks nodes drawn as blended overlays
   private boolean hasGreenMaterial(Node node) {
      Appearance appearance;
      Material material;
      // Checks the node itself when it is a Mesh, or only a Group's direct Mesh children; deeper
      // meshes are not examined. The first matching submesh returns true.
      if (node instanceof Group) {
         for(int i = 0; i < ((Group)node).getChildCount(); ++i) {
            Node child = ((Group)node).getChild(i);
            if (child instanceof Mesh) {
               for(int j = 0; j < ((Mesh)child).getSubmeshCount(); ++j) {
                  material = (appearance = ((Mesh)child).getAppearance(j)).getMaterial();
                  if (material != null && material.getColor(8192) == 65280) {
                     return true;
                  }
               }
            }
         }
      } else if (node instanceof Mesh) {
         for(int i = 0; i < ((Mesh)node).getSubmeshCount(); ++i) {
            material = (appearance = ((Mesh)node).getAppearance(i)).getMaterial();
            if (material != null && material.getColor(8192) == 65280) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns the largest keyframe duration among the node's own tracks, its children's and its
    * grandchildren's, recursing into grandchild groups, and never less than the maxDuration passed
    * in; a group with a 30-frame track and a child mesh with a 90-frame track gives 90.
    */
   private int maxAnimationDuration(Node node, int maxDuration) {
      for(int i = 0; i < ((Object3D)node).getAnimationTrackCount(); ++i) {
         KeyframeSequence seq = ((Object3D)node).getAnimationTrack(i).getKeyframeSequence();
         if (seq.getDuration() > maxDuration) {
            maxDuration = seq.getDuration();
         }
      }

      if (node instanceof Group) {
         for(int i = 0; i < ((Group)node).getChildCount(); ++i) {
            Object3D child = ((Group)node).getChild(i);
            int j;
            KeyframeSequence seq;
            for(j = 0; j < child.getAnimationTrackCount(); ++j) {
               seq = child.getAnimationTrack(j).getKeyframeSequence();
               if (seq.getDuration() > maxDuration) {
                  maxDuration = seq.getDuration();
               }
            }

            if (child instanceof Group) {
               for(j = 0; j < ((Group)child).getChildCount(); ++j) {
                  Node grandChild = ((Group)child).getChild(j);

                  for(int k = 0; k < grandChild.getAnimationTrackCount(); ++k) {
                     seq = grandChild.getAnimationTrack(k).getKeyframeSequence();
                     if (seq.getDuration() > maxDuration) {
                        maxDuration = seq.getDuration();
                     }
                  }

                  if (grandChild instanceof Group) {
                     // The recursion starts at the grandchild, so its own tracks are read again,
                     // which cannot change the maximum.
                     maxDuration = this.maxAnimationDuration((Group)grandChild, maxDuration);
                  }
               }
            }
         }
      }

      return maxDuration;
   }

   /**
    * Draws the normal nodes; without animation they are rendered in their loaded pose.
    */
   public final void animate2() {
      if (this.renderNodes != null) {
         // The actor's transform is copied through a float array into the shared Transform that
         // render takes.
         super.transform.toFloatArray(matrixBuffer);
         scratchTransform.set(matrixBuffer);
         if (this.maxFrame > 0) {
            int i;
            // Mode 3 plays in reverse by sampling endFrame minus the forward frame's offset from
            // startFrame; with startFrame 0, endFrame 8 and currentFrame 3, frame 5 is shown.
            if (this.playMode == 3) {
               for(i = 0; i < this.renderNodes.length; ++i) {
                  ((Object3D)this.renderNodes[i]).animate(this.endFrame - this.currentFrame + this.startFrame);
                  Renderer3D.graphics3D.render(this.renderNodes[i], scratchTransform);
               }
            } else {
               // Every mode other than 3 samples currentFrame directly.
               for(i = 0; i < this.renderNodes.length; ++i) {
                  ((Object3D)this.renderNodes[i]).animate(this.currentFrame);
                  Renderer3D.graphics3D.render(this.renderNodes[i], scratchTransform);
               }
            }
         } else {
            for(int i = 0; i < this.renderNodes.length; ++i) {
               Renderer3D.graphics3D.render(this.renderNodes[i], scratchTransform);
            }
         }
      }

   }

   /**
    * Same flow as animate2, for the overlay nodes, which accept gives blended compositing and the
    * outline polygon mode.
    */
   public final void onEnter() {
      if (this.overlayNodes != null) {
         super.transform.toFloatArray(matrixBuffer);
         scratchTransform.set(matrixBuffer);
         if (this.maxFrame > 0) {
            int i;
            if (this.playMode == 3) {
               for(i = 0; i < this.overlayNodes.length; ++i) {
                  ((Object3D)this.overlayNodes[i]).animate(this.endFrame - this.currentFrame + this.startFrame);
                  Renderer3D.graphics3D.render(this.overlayNodes[i], scratchTransform);
               }
            } else {
               for(i = 0; i < this.overlayNodes.length; ++i) {
                  ((Object3D)this.overlayNodes[i]).animate(this.currentFrame);
                  Renderer3D.graphics3D.render(this.overlayNodes[i], scratchTransform);
               }
            }
         } else {
            for(int i = 0; i < this.overlayNodes.length; ++i) {
               Renderer3D.graphics3D.render(this.overlayNodes[i], scratchTransform);
            }
         }
      }

   }

   /**
    * Frames come from elapsed time, not from counting calls: with startFrame 2, frameDuration 100
    * and 350 ms since lastTime, currentFrame is 2 + 3 = 5.
    */
   public final void update(long sysTime) {
      if (this.playing) {
         if (this.lastTime == -1L) {
            this.lastTime = sysTime;
         }

         // setSpeed keeps frameDuration at 1 or more, so once it has run the division cannot be by
         // zero.
         this.currentFrame = this.startFrame + (int)((sysTime - this.lastTime) / (long)super.frameDuration);
         if (this.currentFrame > this.endFrame) {
            // Looping restarts at startFrame with lastTime set to sysTime, since currentFrame
            // minus startFrame is 0 there; with range 0..8 at 100 ms per frame, frame 9 is reached
            // after 900 ms and timing restarts. Other modes hold endFrame and stop.
            if (this.playMode == 2) {
               this.currentFrame = this.startFrame;
               this.lastTime = sysTime - (long)((this.currentFrame - this.startFrame) * super.frameDuration);
            } else {
               this.playing = false;
               this.currentFrame = this.endFrame;
               this.lastTime = -1L;
            }
         }
      }

   }

   public final int getCurrentFrame() {
      return this.currentFrame;
   }

   /**
    * Sets the frame without touching lastTime, so while playing the next update recomputes it from
    * elapsed time.
    */
   public final void setCurrentFrame(int frame) {
      this.currentFrame = frame;
   }

   /**
    * Milliseconds per frame; 0 or negative values become 1.
    */
   public final void setSpeed(int millis) {
      super.frameDuration = millis > 0 ? millis : 1;
   }

   /**
    * Out-of-range bounds fall back to the full range: with maxFrame 10, (-1, 20) gives startFrame
    * 0 and endFrame 10. currentFrame is clamped using the arguments as passed, and lastTime -1
    * restarts timing on the next update.
    */
   public final void setFrameRange(int first, int last) {
      this.startFrame = first >= 0 && first <= this.maxFrame ? first : 0;
      this.endFrame = last >= 0 && last <= this.maxFrame ? last : this.maxFrame;
      this.currentFrame = this.currentFrame < first ? first : (this.currentFrame > last ? last : this.currentFrame);
      this.lastTime = -1L;
      // Relies on accept having run, since it sets duplicatedTexture together with hasTintedParts.
      // Certain ranges, some only for specific kind values, shift that texture copy by 0.125 or
      // 0.25 along the second texture axis; other ranges leave it where it was.
      if (this.hasTintedParts) {
         if (first == 1 && last == 1 || first == 3 && last == 5 || first == 2 && last == 3 || (this.kind == 3305 || this.kind == 3306 || this.kind == 3309 || this.kind == 3310) && first == 2 && last == 2) {
            ((Transformable)this.duplicatedTexture).setTranslation(0.0F, 0.125F, 0.0F);
         } else if (first == 2 && last == 2 || first == 6 && last == 8) {
            ((Transformable)this.duplicatedTexture).setTranslation(0.0F, 0.25F, 0.0F);
         }
      }

   }

   /**
    * Actors with tinted parts keep their mode unless their kind is one of the listed values;
    * otherwise timing restarts and playback runs only for animated models.
    */
   public final void setPlayMode(byte mode) {
      if (!this.hasTintedParts || this.kind == 3300 || this.kind == 3311 || this.kind == 3308) {
         this.playMode = mode;
         this.lastTime = -1L;
         this.playing = this.maxFrame > 0;
      }

   }

   /**
    * Leaves currentFrame as it is, so rendering keeps showing that frame.
    */
   public final void stop() {
      this.playing = false;
   }

   /** Restarts playback from the first frame of the range. */
   public final void refresh() {
      this.currentFrame = this.startFrame;
      this.lastTime = -1L;
      this.playing = this.maxFrame > 0;
   }

   /**
    * The copy shares this actor's nodes, as described at the copy constructor.
    */
   public final ActionListener createFrame() {
      return new AnimatedMeshActor(this);
   }

   /**
    * Expects a TextureSet; its textures array, which may be null, is applied to normal nodes with
    * opaque states and to overlays with the blend states.
    */
   public final void accept(Script event) {
      int i;
      if (this.renderNodes != null) {
         for(i = 0; i < this.renderNodes.length; ++i) {
            this.applyAppearance(this.renderNodes[i], ((TextureSet)event).textures, false);
         }
      }

      if (this.overlayNodes != null) {
         for(i = 0; i < this.overlayNodes.length; ++i) {
            this.applyAppearance(this.overlayNodes[i], ((TextureSet)event).textures, true);
         }
      }

   }

   /**
    * Walks groups recursively and sets each submesh's states, texture and material. The mesh's
    * user ID picks the texture: with three textures, ID 1 takes textures[1] and ID 5 falls back to
    * textures[0].
    */
   private void applyAppearance(Node node, Texture2D[] textures, boolean isOverlay) {
      int userID;
      if (node instanceof Mesh) {
         userID = ((Mesh)node).getUserID();

         for(int i = 0; i < ((Mesh)node).getSubmeshCount(); ++i) {
            Appearance appearance = ((Mesh)node).getAppearance(i);
            if (isOverlay) {
               appearance.setCompositingMode(blendCompositing);
               appearance.setPolygonMode(outlinePolygonMode);
            } else {
               appearance.setCompositingMode((CompositingMode)null);
               appearance.setPolygonMode(normalPolygonMode);
            }

            // A material colour of 0xFF0000 marks parts that get their own texture copy
            boolean pooled = false;
            // The red marker is read before the material is cleared; after one pass every material
            // is null, so a second call finds no markers and makes no texture copies.
            if (appearance.getMaterial() != null) {
               pooled = appearance.getMaterial().getColor(8192) == 16711680;
            }

            appearance.setMaterial((Material)null);
            // Textures are replaced only on submeshes that already have one in unit 0, and only
            // when a texture array was given.
            if (appearance.getTexture(0) != null && textures != null) {
               if (userID < textures.length) {
                  if (pooled) {
                     // A marked part gets its own duplicate, so scrolling it in setFrameRange
                     // leaves the shared texture alone.
                     this.duplicatedTexture = (Texture2D)textures[userID].duplicate();
                     appearance.setTexture(0, this.duplicatedTexture);
                  } else {
                     appearance.setTexture(0, textures[userID]);
                  }
               } else if (pooled) {
                  this.duplicatedTexture = (Texture2D)textures[0].duplicate();
                  appearance.setTexture(0, this.duplicatedTexture);
               } else {
                  appearance.setTexture(0, textures[0]);
               }
            }

            ((Mesh)node).setAppearance(i, appearance);
            if (pooled) {
               this.hasTintedParts = true;
            }
         }
      } else if (node instanceof Group) {
         for(userID = 0; userID < ((Group)node).getChildCount(); ++userID) {
            this.applyAppearance(((Group)node).getChild(userID), textures, isOverlay);
         }
      }

   }

   /**
    * Empty: the actor keeps its nodes until it is no longer referenced.
    */
   public final void dispose() {
   }
}
