/*
 * Walks a syntax tree and clears the analysis results attached to each node, leaving the syntactic
 * structure in place. Each handler first passes the node to the matching superclass handler and
 * ignores what that call returns. It then nulls the node's type and any symbol, operator,
 * constructor or scope fields its kind carries, and stores the fixed value 0x0401 in internalPos.
 * The node passed in is the node returned, so the tree is changed in place rather than rebuilt.
 * The Integer argument is forwarded to the superclass unchanged and is not read here.
 */
package gjc.v6.jp;

import gjc.v6.tree.Tree;
import gjc.v6.util.List;

/**
 * Strips symbols, types and operators left on a tree and resets its
 * internal positions.
 */
public class TransClean extends TransRecurse {
  /**
   * The compilation unit clears the most state: besides its type, the package reference and both
   * import scopes are set to null.
   */
  public Tree _case(Tree.TopLevel that, Integer arg) {
    super._case(that, arg);
    that.packge = null;
    that.namedImportScope = null;
    that.starImportScope = null;
    that.type = null;
    // Every handler in this class writes this same constant, so after the walk all handled nodes
    // share one internalPos value, whatever they held before.
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * Imports clear no symbol field here, only the type and internalPos.
   */
  public Tree _case(Tree.Import that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * Declarations lose their bound symbol as well as their type, and the same pattern repeats for
   * methods and variables below.
   */
  public Tree _case(Tree.ClassDef that, Integer arg) {
    super._case(that, arg);
    that.sym = null;
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.MethodDef that, Integer arg) {
    super._case(that, arg);
    that.sym = null;
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.VarDef that, Integer arg) {
    super._case(that, arg);
    that.sym = null;
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * Statement handlers from here through Throw reset only type and internalPos.
   */
  public Tree _case(Tree.Block that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.DoLoop that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.WhileLoop that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.ForLoop that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Labelled that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Switch that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Case that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Synchronized that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Try that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Catch that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Conditional that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Assert that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Exec that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Break that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Continue that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Return that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Throw that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * Apply clears only the type, whereas NewClass below also drops its constructor reference.
   */
  public Tree _case(Tree.Apply that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * The constructor is nulled after the superclass call has already run, so that call still sees
   * the node with its constructor set.
   */
  public Tree _case(Tree.NewClass that, Integer arg) {
    super._case(that, arg);
    that.constructor = null;
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.NewArray that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Assign that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * Compound assignments and plain operations both drop their resolved operator, while Assign
   * above clears no operator.
   */
  public Tree _case(Tree.Assignop that, Integer arg) {
    super._case(that, arg);
    that.operator = null;
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Operation that, Integer arg) {
    super._case(that, arg);
    that.operator = null;
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.TypeCast that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.TypeTest that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Indexed that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * Select and Ident are the reference nodes that lose sym in addition to type, whereas TypeIdent
   * below clears only type.
   */
  public Tree _case(Tree.Select that, Integer arg) {
    super._case(that, arg);
    that.sym = null;
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Ident that, Integer arg) {
    super._case(that, arg);
    that.sym = null;
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.Literal that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * Type-syntax handlers from here through TypeParameter reset only type and internalPos.
   */
  public Tree _case(Tree.TypeIdent that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.TypeArray that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.TypeApply that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  public Tree _case(Tree.TypeParameter that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
  /**
   * Erroneous nodes are reset the same way as valid ones, so a tree containing errors is still
   * cleared at every handled node.
   */
  public Tree _case(Tree.Erroneous that, Integer arg) {
    super._case(that, arg);
    that.type = null;
    that.internalPos = 0x0401;
    return that;
  }
}
