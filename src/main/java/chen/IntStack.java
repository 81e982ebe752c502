package chen;

/**
* IntStack - простой LIFO стек целых чисел.
**/
public final class IntStack {

    int[] values = new int[100];
    int size = 0;

    IntStack() {
    }

/**
* Сортирует значения стека по возрастанию пузырьком.
* Последний элемент массива служит временной ячейкой для обмена.
**/
    final void sortAscending() {
        int swapped = 1;
        
        for (int i = 0; i < size && swapped != 0; i++) {
            swapped = 0;
            for (int j = 1; j < size - i; j++) {
                if (values[j - 1] > values[j]) {
                    values[values.length - 1] = values[j];
                    values[j] = values[j - 1];
                    values[j - 1] = values[values.length - 1];
                    swapped = 1;
                }
            }
        }
    }

/**
* @args: значение, которое кладётся на вершину стека.
* При каждом вызове массив расширяется на 50 элементов.
**/
    final void push(int value) {
        int[] n = values;
        int len = values.length;
        values = new int[len + 50];
        System.arraycopy(n, 0, values, 0, len);
        values[size++] = value;
    }

/**
* @return: значение с вершины стека или 0, если стек пуст.
**/
    final int pop() {
        if (size > 0) {
            return values[--size];
        }
        return 0;
    }

/**
* @return: true, if there are values in the stack.
**/
    final boolean hasItems() {
        if (size > 0)
            return true;
        else
            return false;
    }
}
