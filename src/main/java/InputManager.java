/**
 * Scene group node that also runs a list of Solver objects. update recomputes its world matrix,
 * updates its children and rebuilds its bounds when dirty or forced. It then calls each enabled
 * solver from the last registered to the first, and finally repeats the transform pass.
 */
public final class InputManager extends NodeGroup {
	public Solver[] solvers = null;
	
	public final void addChild(Solver solver) {
		// The array grows by one copy per addition and keeps registration order.
		if (solvers == null) {
			solvers = new Solver[1];
			solvers[0] = solver;
		} else {
			Solver[] sol = new Solver[solvers.length + 1];
			System.arraycopy(solvers, 0, sol, 0, solvers.length);
			sol[solvers.length] = solver;
			solvers = sol;
		}
	}
	
	public final void register(ActionListener child) { addChild(child); }
	public final void register(Solver solver) { addChild(solver); }
	public final void dispatch(boolean force) { update(force); }
	
	public final void update(boolean mgr) {
		if (solvers != null) {
			if (dirty || mgr) {
				if (forceUpdate || mgr) {
					if (parent != null) {
						// World matrix is the parent's world matrix times the local transform; a
						// root node just copies its local transform.
						matrix = parent.matrix.multiplyInto(localTransform, worldMatrix());
					} else {
						matrix.copyFrom(localTransform);
					}
				}
				
				// Children are updated before the bounds are rebuilt, because the bounds start at
				// this node's world translation and then enclose each child's fresh bounds.
				for (ActionListener spatial = super.firstChild; spatial != null; spatial = spatial.sibling) {
					spatial.update((forceUpdate || mgr));
				}
				
				bounds.set(matrix.transX, matrix.transY, matrix.transZ, 0);
				
				for (ActionListener spatial = super.firstChild; spatial != null; spatial = spatial.sibling) {
					bounds.enclose(spatial.bounds);
				}
				
				dirty = false;
				forceUpdate = false;
			}
			
			for (int sol = solvers.length - 1; sol >= 0; sol--) {
				if (solvers[sol].isEnabled()) {
					solvers[sol].update();
				}
			}
		}
		
		// Runs after the solvers. When the pass above has already cleared dirty and mgr is false,
		// this block runs only if dirty was set again during the solver loop.
		if (dirty || mgr) {
			if (forceUpdate || mgr) {
				if (parent != null) {
					matrix = parent.matrix.multiplyInto(localTransform, worldMatrix());
				} else {
					matrix.copyFrom(localTransform);
				}
			}
			
			for (ActionListener spatial = super.firstChild; spatial != null; spatial = spatial.sibling) {
				spatial.update((forceUpdate || mgr));
			}
			
			bounds.set(matrix.transX, matrix.transY, matrix.transZ, 0);
			
			for (ActionListener spatial = super.firstChild; spatial != null; spatial = spatial.sibling) {
				bounds.enclose(spatial.bounds);
			}
			
			dirty = false;
			forceUpdate = false;
		}
	}
}
