/*
 * Walks a compilation unit's top-level definitions, appending a TransCopy copy of each import to
 * the buffer that is passed through and returned.
 */
package gjc.v6.jp;

import gjc.v6.tree.Tree;
import gjc.v6.tree.Tree.*;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;

/**收集编译单元顶层定义中的import语句的副本 */
class TransImport extends Tree.Visitor<ListBuffer<Tree>, ListBuffer<Tree>>{
	
	Factory f;
	
	public TransImport(Factory f) {
		this.f = f; 
	}

	public ListBuffer<Tree> _case(TopLevel that, ListBuffer<Tree> arg) {
		if(that.defs != null)
			for(List<Tree> l = that.defs; l.nonEmpty(); l = l.tail){
				arg = l.head.visit(this, arg);
			}
		return arg;
	}

	/**
	 * Fallback for every other node kind, including class definitions, so they leave the buffer
	 * unchanged.
	 */
	@Override
	public ListBuffer<Tree> _case(Tree that, ListBuffer<Tree> arg) {
		return arg;
	}

	@Override
	public ListBuffer<Tree> _case(Import tree, ListBuffer<Tree> arg) {
		/**将import语句原样复制后加入缓冲区*/
		arg.append(tree.visit(new TransCopy(), f));
		return arg;
	}
}
