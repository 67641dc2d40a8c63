package dev.lanmerel.ksp.codegen
