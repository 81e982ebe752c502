package chen;

/**
* NumberStack - простой LIFO стек вещественных чисел.
**/
public final class NumberStack {

    double[] values = new double[100];
    int size = 0;

    NumberStack() {
    }

/**
* @args: значение, которое кладётся на вершину стека.
* Заполненный массив расширяется на 50 элементов.
**/
    final void push(double value) {
        if (size == values.length) {
            double[] n = values;
            values = new double[size + 50];
            System.arraycopy(n, 0, values, 0, size);
        }
        values[size++] = value;
    }

/**
* @return: значение с вершины стека или 0, если стек пуст.
**/
    final double pop() {
        if (size > 0) {
            return values[--size];
        }
        return 0;
    }

/**
* @return: значение с вершины стека, не снимая его, или 0, если стек пуст.
**/
    final double peek() {
        if (size > 0) {
            return values[size - 1];
        }
        return 0;
    }

/**
* @return: true, если стек пуст.
**/
    final boolean isEmpty() {
        return size == 0;
    }
}
