package com.af.v4.system.restful.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GetResToolsTest {

    @Test
    void partlyFilledLastPageCountsAsPage() {
        assertEquals(3, GetResTools.getTotalPages(11, 5));
        assertEquals(2, GetResTools.getTotalPages(10, 5));
    }
}
