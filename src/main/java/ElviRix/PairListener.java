/*
 * Callback that receives two integers at once through onPair.
 */
package ElviRix;

interface PairListener
{
  public abstract void onPair(int first, int second);
}
