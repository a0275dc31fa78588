package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A random order of items in which heavier items tend to come first: an item's chance to come
 * before another grows with its share of their weights. Items without a positive weight come last.
 */
public class WeightedShuffledList<T> {

    /**
     * Gives an item's weight.
     */
    public interface WeightFunc<T> {
        double weight(T item);
    }

    private final List<T> mItems;
    private final WeightFunc<T> mWeightFunc;
    private final Random mRandom = new Random();

    public WeightedShuffledList(List<T> items, WeightFunc<T> weightFunc) {
        mItems = items;
        mWeightFunc = weightFunc;
    }

    /**
     * Draws a new order: each item gets the key u^(1/weight) for a uniform u in (0, 1), and the
     * items are sorted by falling key.
     * @return - A new list holding every item once.
     */
    public List<T> shuffle() {
        final List<Double> keys = new ArrayList<>(mItems.size());
        List<Integer> order = new ArrayList<>(mItems.size());
        for (int i = 0; i < mItems.size(); i++) {
            double weight = mWeightFunc.weight(mItems.get(i));
            keys.add(weight > 0 ? Math.pow(1.0 - mRandom.nextDouble(), 1.0 / weight) : -1.0);
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(keys.get(b), keys.get(a));
            }
        });
        List<T> shuffled = new ArrayList<>(mItems.size());
        for (int index : order) {
            shuffled.add(mItems.get(index));
        }
        return shuffled;
    }
}
